/*
 * Exercises two health check registries. The default registry is given a cache-duration supplier
 * and, optionally, a per-check timeout. Its tests cover caching, turning a thrown exception or a
 * timeout into ERROR, and rejecting malformed or duplicate types. The scheduling registry runs
 * checks in the background against an injected clock. It reports REPAIRING before the first result
 * arrives and adds a staleness check once results age.
 */
package com.palantir.sls.status.health;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.util.concurrent.Uninterruptibles;
import com.palantir.sls.spec.health.CheckType;
import com.palantir.sls.spec.health.HealthState;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class HealthCheckRegistriesTest {
    private static final CheckType HEALTHY_TYPE = CheckType.of("ALWAYS_HEALTHY");
    private static final CheckType THROWING_TYPE = CheckType.of("ALWAYS_THROWS");

    private static HealthCheckResult healthy() {
        return HealthCheckResult.builder().state(HealthState.HEALTHY).build();
    }

    @Test
    void defaultRegistryRunsChecksAndReportsFailuresAsError() {
        AtomicInteger runs = new AtomicInteger();
        // The one-minute supplier is the memoization window, which lets the second runChecks call
        // below reuse the results.
        DefaultHealthCheckRegistry registry = new DefaultHealthCheckRegistry(() -> Duration.ofMinutes(1));
        registry.register(HEALTHY_TYPE, () -> {
            runs.incrementAndGet();
            return healthy();
        });
        // The check is registered by string but looked up below with THROWING_TYPE, so the lookup
        // depends on the registry turning "ALWAYS_THROWS" into an equal CheckType.
        registry.register("ALWAYS_THROWS", () -> {
            throw new IllegalStateException("boom");
        });

        Map<CheckType, HealthCheckResult> results = registry.runChecks();
        assertThat(results.get(HEALTHY_TYPE).state()).isEqualTo(HealthState.HEALTHY);
        assertThat(results.get(THROWING_TYPE).state()).isEqualTo(HealthState.ERROR);
        assertThat(results.get(THROWING_TYPE).message()).contains("an exception was thrown when running health check");

        // cached within the memoization time
        registry.runChecks();
        // A count of 1 after two runChecks calls shows that the second call reused the stored
        // result and did not call the check again.
        assertThat(runs).hasValue(1);
    }

    @Test
    void defaultRegistryRefusesBadAndDuplicateTypes() {
        DefaultHealthCheckRegistry registry = new DefaultHealthCheckRegistry(() -> Duration.ZERO);
        // A lower-case name is rejected, while upper-case names with underscores, such as
        // ALWAYS_HEALTHY, are accepted.
        assertThatThrownBy(() -> registry.register("lower_case", HealthCheckRegistriesTest::healthy))
                .isInstanceOf(IllegalArgumentException.class);
        registry.register(HEALTHY_TYPE, HealthCheckRegistriesTest::healthy);
        assertThatThrownBy(() -> registry.register(HEALTHY_TYPE, HealthCheckRegistriesTest::healthy))
                .isInstanceOf(IllegalArgumentException.class);
        HealthCheck first = registry.get(HEALTHY_TYPE).orElseThrow();
        // The check already held is returned, so the check from the given supplier is not
        // registered.
        assertThat(registry.registerIfAbsent(HEALTHY_TYPE, () -> HealthCheckRegistriesTest::healthy)).isSameAs(first);
    }

    @Test
    void defaultRegistryReportsASlowCheckAsTimedOut() {
        // The second argument is the per-check timeout; 100 ms against a sleep of up to 5 s forces
        // the timeout path.
        DefaultHealthCheckRegistry registry = new DefaultHealthCheckRegistry(() -> Duration.ZERO, Duration.ofMillis(100));
        registry.register(HEALTHY_TYPE, () -> {
            sleepUntilInterrupted();
            return healthy();
        });
        HealthCheckResult result = registry.runChecks().get(HEALTHY_TYPE);
        assertThat(result.state()).isEqualTo(HealthState.ERROR);
        assertThat(result.message()).contains("health check execution timed out");
        assertThat(result.params()).containsEntry("timeout", Duration.ofMillis(100));
    }

    @Test
    void schedulingRegistryShowsRepairingUntilTheFirstRunAndReportsStaleResults() throws Exception {
        // The injected clock lets the test age results by setting the time rather than waiting.
        MutableClock clock = new MutableClock(Instant.parse("2026-12-12T10:00:00Z"));
        SchedulingHealthCheckRegistry registry = new SchedulingHealthCheckRegistry.Builder()
                .clock(clock)
                .checkRunInterval(() -> Duration.ofHours(1))
                .build();
        // The latch holds the first background run open, so the state can be read before any
        // result exists.
        CountDownLatch release = new CountDownLatch(1);
        registry.register(HEALTHY_TYPE, () -> {
            Uninterruptibles.awaitUninterruptibly(release);
            return healthy();
        });

        assertThat(registry.runChecks().get(HEALTHY_TYPE).state()).isEqualTo(HealthState.REPAIRING);
        release.countDown();
        // This polls every 10 ms for up to 10 s of wall-clock time, which the mutable clock does
        // not govern, until the background run delivers a result.
        long deadline = System.currentTimeMillis() + 10_000;
        while (registry.runChecks().get(HEALTHY_TYPE).state().equals(HealthState.REPAIRING)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        Map<CheckType, HealthCheckResult> fresh = registry.runChecks();
        assertThat(fresh.get(HEALTHY_TYPE).state()).isEqualTo(HealthState.HEALTHY);
        // The registry adds this check on its own; it reports on the age of the other checks'
        // results.
        CheckType staleness = CheckType.of("HEALTH_CHECK_COMPUTATION_STALENESS");
        assertThat(fresh.get(staleness).state()).isEqualTo(HealthState.HEALTHY);

        // Only the injected clock moves forward, aging the stored result by six minutes without
        // any real waiting.
        clock.now = clock.now.plus(Duration.ofMinutes(6));
        HealthCheckResult stale = registry.runChecks().get(staleness);
        assertThat(stale.state()).isEqualTo(HealthState.WARNING);
        assertThat(stale.params()).containsEntry("staleHealthChecks", Set.of(HEALTHY_TYPE));
    }

    /**
     * Restores the interrupt flag after an interrupted sleep, so the calling thread can still see
     * the interruption.
     */
    private static void sleepUntilInterrupted() {
        try {
            Thread.sleep(5_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A clock whose instant the test sets directly; now is volatile, so a write made on the test
     * thread is seen by any other thread that calls instant().
     */
    private static final class MutableClock extends Clock {
        private volatile Instant now;

        MutableClock(Instant now) {
            this.now = now;
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }
}

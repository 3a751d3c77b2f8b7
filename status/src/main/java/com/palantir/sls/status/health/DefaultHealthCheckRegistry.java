/*
 * Keeps health checks by type in a concurrent map and runs them all on demand. runChecks goes
 * through a MemoizeWithRefreshableExpiration supplier built from runChecksNoMemoization, the UTC
 * clock and the memoize-timeout supplier. Each check runs on a static pool of up to 16 daemon
 * threads, and a static single-thread scheduler enforces the per-check timeout. A timeout, an
 * exception or a null result becomes an ERROR result rather than failing the whole run.
 */
package com.palantir.sls.status.health;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.palantir.logsafe.Arg;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;
import com.palantir.sls.spec.health.CheckType;
import com.palantir.sls.spec.health.HealthState;
import com.palantir.tracing.Tracers;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class DefaultHealthCheckRegistry implements HealthCheckRegistry {

    private static final SafeLogger log = SafeLoggerFactory.get(DefaultHealthCheckRegistry.class);

    private static final Pattern TYPE_PATTERN = Pattern.compile("^[A-Z_]+$");
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(20);

    /**
     * Static, so every registry in the JVM shares this thread, which only fires the timeouts.
     */
    private static final ScheduledExecutorService scheduler =
            Tracers.wrap(Executors.newScheduledThreadPool(
                    1,
                    new ThreadFactoryBuilder().setDaemon(true).setNameFormat("default-health-check-registry-scheduler-%d").build()));

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 16;
    private static final int KEEP_ALIVE_TIME_MINUTES = 1;
    /**
     * The SynchronousQueue holds no tasks, so each submit needs a free thread; with 16 still busy,
     * AbortPolicy throws RejectedExecutionException. Threads beyond the single core thread exit
     * after one idle minute.
     */
    private static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Tracers.wrap(
            new ThreadPoolExecutor(
                    CORE_POOL_SIZE,
                    MAX_POOL_SIZE,
                    KEEP_ALIVE_TIME_MINUTES,
                    TimeUnit.MINUTES,
                    new SynchronousQueue<>(),
                    new ThreadFactoryBuilder()
                            .setDaemon(true)
                            .setNameFormat("default-health-check-registry-%d")
                            .build(),
                    new ThreadPoolExecutor.AbortPolicy())));

    /**
     * A concurrent map lets registration happen while checks run; it also rejects null types and
     * null checks.
     */
    private final Map<CheckType, HealthCheck> checks = new ConcurrentHashMap<>();
    private final Supplier<Map<CheckType, HealthCheckResult>> resultsSupplier;
    private final Duration timeout;

    public DefaultHealthCheckRegistry(Supplier<Duration> memoizeTimeout) {
        this(memoizeTimeout, DEFAULT_TIMEOUT);
    }

    @Deprecated
    public DefaultHealthCheckRegistry(int cacheSeconds) {
        this(Duration.ofSeconds(cacheSeconds), DEFAULT_TIMEOUT);
    }

    @Deprecated
    public DefaultHealthCheckRegistry(int memoizeTimeoutSeconds, int checkExecutionTimeoutSeconds) {
        this(Duration.ofSeconds(memoizeTimeoutSeconds), Duration.ofSeconds(checkExecutionTimeoutSeconds));
    }

    @Deprecated
    public DefaultHealthCheckRegistry(Duration memoizeTimeout, Duration checkExecutionTimeout) {
        // Wraps the fixed duration in a constant supplier so it uses the same memoizing path as
        // the supplier-based constructor.
        this(() -> memoizeTimeout, checkExecutionTimeout);
    }

    @VisibleForTesting
    DefaultHealthCheckRegistry(Supplier<Duration> memoizeTimeout, Duration checkExecutionTimeout) {
        this.resultsSupplier =
                new MemoizeWithRefreshableExpiration<>(this::runChecksNoMemoization, Clock.systemUTC(), memoizeTimeout);
        this.timeout = checkExecutionTimeout;
    }

    @Override
    public void register(CheckType type, HealthCheck check) {
        validateCheckType(type);
        // putIfAbsent keeps the first check for a type; a second registration leaves it in place
        // and fails the precondition with IllegalArgumentException.
        HealthCheck previousCheck = checks.putIfAbsent(type, check);
        Preconditions.checkArgument(
                previousCheck == null, "a check has already been registered for type", SafeArg.of("type", type));
    }

    @Override
    public HealthCheck registerIfAbsent(CheckType type, Supplier<HealthCheck> check) {
        validateCheckType(type);
        // The supplier is called only when the type is absent, atomically per key, and the
        // existing or new check is returned. If the supplier returns null, nothing is stored and
        // null is returned.
        return checks.computeIfAbsent(type, _ignored -> check.get());
    }

    /** Check types may contain only uppercase letters and underscores. */
    private static void validateCheckType(CheckType type) {
        // The whole name must match, so "CONFIG_RELOAD" passes, while "Config" fails, as do
        // "CHECK-1" and an empty string.
        if (!TYPE_PATTERN.matcher(type.get()).matches()) {
            throw new IllegalArgumentException("'" + type.get() + "' must be uppercase and underscores only.");
        }
    }

    @Override
    public Optional<HealthCheck> get(CheckType type) {
        return Optional.ofNullable(checks.get(type));
    }

    @Override
    public Map<CheckType, HealthCheckResult> runChecks() {
        return resultsSupplier.get();
    }

    private Map<CheckType, HealthCheckResult> runChecksNoMemoization() {
        // The stream runs checks one after another, and each waits up to the timeout. Three hung
        // checks with the 20-second default take about 60 seconds in total.
        return checks.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> runCheck(e.getKey(), e.getValue())));
    }

    private HealthCheckResult runCheck(CheckType checkType, HealthCheck check) {
        try {
            return runCheckWithTimeout(checkType, check);
        } catch (RuntimeException | Error e) {
            log.error("Error when running health check", SafeArg.of("checkType", checkType), e);
            return HealthCheckResult.builder()
                    .state(HealthState.ERROR)
                    .message("an exception was thrown when running health check")
                    .build();
        }
    }

    private HealthCheckResult runCheckWithTimeout(CheckType checkType, HealthCheck check) {
        try {
            // If the check has not finished within the timeout, which is truncated to whole
            // milliseconds, withTimeout fails the returned future with a TimeoutException and
            // cancels the submitted task.
            ListenableFuture<HealthCheckResult> result = Futures.withTimeout(
                    executor.submit(check::checkHealth), timeout.toMillis(), TimeUnit.MILLISECONDS, scheduler);

            // get blocks until the result or the timeout arrives. A null result fails this
            // precondition, and runCheck turns it into an ERROR result.
            return Preconditions.checkNotNull(result.get(), "Health check returned null", SafeArg.of("type", checkType));
        } catch (RejectedExecutionException e) {
            log.error(
                    "Error when health check"
                            + " - execution pool has no available slots."
                            + " This implies there is a health check which is taking longer than the timeout,"
                            + " and is also not responding to being interrupted. This is an application bug.",
                    SafeArg.of("checkType", checkType),
                    SafeArg.of("timeout", timeout),
                    e);
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            log.error(
                    "Error when running health check - execution was interrupted",
                    SafeArg.of("checkType", checkType),
                    e);
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // The timeout surfaces wrapped in ExecutionException and becomes an ERROR result that
            // carries the timeout as a param.
            if (e.getCause() instanceof TimeoutException) {
                log.error(
                        "Error when running health check - execution timed out",
                        SafeArg.of("checkType", checkType),
                        SafeArg.of("timeout", timeout),
                        e);
                return HealthCheckResult.builder()
                        .state(HealthState.ERROR)
                        .message("health check execution timed out")
                        .putParams("timeout", timeout)
                        .build();
            } else {
                // Any other cause is the check's own exception; it is rethrown unchecked for
                // runCheck to log and convert.
                throw new UncheckedExecutionException(e.getCause());
            }
        }
    }
}

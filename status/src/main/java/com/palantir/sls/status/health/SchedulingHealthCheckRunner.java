/*
 * Runs each health check repeatedly off a scheduler and keeps the latest result for every check
 * type in one shared map. startRunning stores a placeholder, schedules the check on the
 * health-check executor, and then, on the supervising executor, rejects a null result, turns any
 * exception into an error result, records the timestamped result, runs the update callback and
 * calls startRunning again. Each check is therefore a chain that reschedules itself after every
 * result. getResults only copies the map, so it never waits on a running check.
 */
package com.palantir.sls.status.health;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.palantir.conjure.java.api.errors.ErrorType;
import com.palantir.conjure.java.api.errors.ServiceException;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;
import com.palantir.sls.spec.health.CheckType;
import com.palantir.sls.spec.health.HealthState;
import com.palantir.tracing.CloseableTracer;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * A context to execute health checks off a scheduler. This pushes an interface with {@link #startRunning(CheckType, HealthCheck)}
 * and {@link #getResults()} that doesn't care about the ordering of health checks. Additionally, {@link #getResults()}
 * always returns immediately with the latest known results.
 */
final class SchedulingHealthCheckRunner {
    private static final SafeLogger log = SafeLoggerFactory.get(SchedulingHealthCheckRunner.class);

    /**
     * Stored before the first run finishes, so getResults reports a newly started check as
     * REPAIRING instead of leaving it out.
     */
    private static final HealthCheckResult COMPUTING_FOR_THE_FIRST_TIME = HealthCheckResult.builder()
            .state(HealthState.REPAIRING)
            .message("Healthcheck has not yet been run and is currently computing for the first time")
            .build();

    // For the first time a check is run, do it immediately. On subsequent runs, use checkRunInterval.get()
    private static final Duration RUN_IMMEDIATELY_FIRST_TIME = Duration.ZERO;

    /**
     * Read again on every reschedule, so a change in the supplied interval applies from the next
     * run onward.
     */
    private final Supplier<Duration> checkRunInterval;
    private final Clock clock;
    /**
     * Written from supervising threads and read by getResults callers; the shown code only ever
     * puts entries and never removes them.
     */
    private final ConcurrentMap<CheckType, TimestampedHealthCheckResult> results = new ConcurrentHashMap<>();

    /**
     * The executor that health check results are validated, recorded and rescheduled on after being computed on
     * {@link #healthCheckExecutor}.
     */
    private final Executor supervisingExecutor;
    /** The executor that healthcheck computations are performed on. */
    private final ListeningScheduledExecutorService healthCheckExecutor;

    private final Runnable onResultUpdate;

    SchedulingHealthCheckRunner(
            ScheduledExecutorService supervisingExecutor,
            ScheduledExecutorService healthCheckExecutor,
            Supplier<Duration> checkRunInterval,
            Clock clock,
            Runnable onResultUpdate) {
        this.supervisingExecutor = supervisingExecutor;
        this.healthCheckExecutor = MoreExecutors.listeningDecorator(healthCheckExecutor);
        this.checkRunInterval = checkRunInterval;
        this.clock = clock;
        this.onResultUpdate = onResultUpdate;
    }

    /**
     * Whether this is a first run comes from putIfAbsent: it returns null only when no entry
     * exists yet. The first call inserts the placeholder and uses no delay, and every later call
     * made by the chain below finds an entry.
     */
    public void startRunning(CheckType checkType, HealthCheck healthCheck) {
        boolean hasRunAtLeastOnceAlready =
                results.putIfAbsent(checkType, timestampedResult(COMPUTING_FOR_THE_FIRST_TIME)) != null;

        // With a 60 second interval and a check that takes 2 seconds, the check runs at once, then
        // 60 seconds after each recorded result. The gap between starts is about 62 seconds, not
        // 60.
        Duration delay = hasRunAtLeastOnceAlready ? checkRunInterval.get() : RUN_IMMEDIATELY_FIRST_TIME;

        ListenableFuture<HealthCheckResult> traceWrappedCheck = healthCheckExecutor.schedule(
                () -> {
                    // The span is named after the check type, so each run can be told apart in
                    // traces.
                    try (CloseableTracer t = CloseableTracer.startSpan("healthcheck: " + checkType.get())) {
                        return healthCheck.checkHealth();
                    }
                },
                delay.toMillis(),
                TimeUnit.MILLISECONDS);

        // A null result becomes a NullPointerException here, so the handler below deals with it
        // and null is never stored.
        ListenableFuture<HealthCheckResult> nonNullCheckResult = Futures.transform(
                traceWrappedCheck,
                result -> Preconditions.checkNotNull(result, "Health check returned null"),
                supervisingExecutor);

        // Catches any Throwable, including Errors, from the check or the null check, so a failing
        // check still produces a result and the chain keeps rescheduling.
        ListenableFuture<HealthCheckResult> allErrorsCaught = Futures.catching(
                nonNullCheckResult,
                Throwable.class,
                throwable -> generalError(checkType, throwable),
                supervisingExecutor);

        MoreFutures.andThen(
                allErrorsCaught,
                result -> {
                    // The timestamp is the time the result is recorded, not the time the check
                    // started, and the registry's staleness check compares against it.
                    results.put(checkType, timestampedResult(result));
                    // A failure in the callback is logged and swallowed so that it cannot stop the
                    // reschedule that follows.
                    try {
                        onResultUpdate.run();
                    } catch (Throwable t) {
                        log.error("Failed to execute onResultUpdate", t);
                    }
                    // Schedule the next run; the check itself runs on the healthCheckExecutor after
                    // checkRunInterval has elapsed.
                    startRunning(checkType, healthCheck);
                },
                supervisingExecutor);
    }

    /**
     * The ServiceException is built only to get a fresh error instance id. The same id is logged
     * with the throwable and attached to the returned result, so the reported result can be
     * matched to the log line.
     */
    private static HealthCheckResult generalError(CheckType checkType, Throwable throwable) {
        String errorInstanceId =
                new ServiceException(ErrorType.INTERNAL, throwable).getErrorInstanceId();
        String errorInstanceIdKey = "errorInstanceId";
        log.error(
                "Error when running health check",
                SafeArg.of("checkType", checkType),
                SafeArg.of(errorInstanceIdKey, errorInstanceId),
                throwable);

        HealthCheckResult result = HealthCheckResult.fromThrowable(throwable);
        // An id already supplied by fromThrowable is kept and not overwritten.
        if (!result.params().containsKey(errorInstanceIdKey)) {
            result = HealthCheckResult.builder()
                    .from(result)
                    .putParams(errorInstanceIdKey, errorInstanceId)
                    .build();
        }
        return result;
    }

    private TimestampedHealthCheckResult timestampedResult(HealthCheckResult result) {
        return TimestampedHealthCheckResult.of(result, clock.instant());
    }

    public Map<CheckType, TimestampedHealthCheckResult> getResults() {
        return ImmutableMap.copyOf(results);
    }
}

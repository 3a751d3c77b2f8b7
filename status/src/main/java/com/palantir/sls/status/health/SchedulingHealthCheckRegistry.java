package com.palantir.sls.status.health;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.sls.spec.health.CheckType;
import com.palantir.sls.spec.health.HealthState;
import com.palantir.tracing.Tracers;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import one.util.streamex.EntryStream;

/**
 * Keeps one health check per CheckType and runs each on its own repeating schedule. It reports the
 * latest cached results plus a staleness summary, without running any check on the caller's
 * thread.
 */
public final class SchedulingHealthCheckRegistry implements HealthCheckRegistry {
    /**
     * Used with matches(), so the whole type must be one or more of A-Z and underscore:
     * DATABASE_CONNECTIVITY passes, while Db_Check and the empty string fail.
     */
    private static final Pattern TYPE_PATTERN = Pattern.compile("([A-Z_]+)");

    private static final Duration DEFAULT_CHECK_RUN_INTERVAL = Duration.ofSeconds(60);
    private static final Duration DEFAULT_CHECK_COMPUTATION_STALENESS_THRESHOLD = Duration.ofMinutes(5);
    private static final CheckType HEALTH_CHECK_COMPUTATION_STALENESS_TYPE =
            CheckType.of(HealthCheckTypes.HEALTH_CHECK_COMPUTATION_STALENESS);

    /**
     * Only guards against registering a type twice; runChecks reads the runner's results map, not
     * this one.
     */
    private final Map<CheckType, HealthCheck> checks = new ConcurrentHashMap<>();
    private final SchedulingHealthCheckRunner healthCheckRunner;
    private final Duration checkComputationStalenessThreshold;
    private final Clock clock;

    /**
     * Builder for a scheduling health check registry. By default, health checks run on a new executor service
     * in the tracing wrapper.
     */
    public static final class Builder {

        /**
         * Daemon threads so these pools never keep the JVM alive at shutdown. Names end in a
         * counter, e.g. scheduling-health-check-registry-healthCheck-0.
         */
        private static ScheduledExecutorService scheduledExecutorService(String threadName, int numThreads) {
            return new ScheduledThreadPoolExecutor(
                    numThreads,
                    new ThreadFactoryBuilder()
                            .setDaemon(true)
                            .setNameFormat("scheduling-health-check-registry-" + threadName + "-%d")
                            .build());
        }

        /**
         * Read again before every re-run, so a supplier returning a new value changes the delay
         * from the next scheduling on.
         */
        private Supplier<Duration> checkRunInterval = () -> DEFAULT_CHECK_RUN_INTERVAL;
        private Duration checkComputationStalenessThreshold = DEFAULT_CHECK_COMPUTATION_STALENESS_THRESHOLD;
        private Clock clock = Clock.systemUTC();
        private Runnable onResultUpdate = () -> {};
        /**
         * Executors are held as suppliers so the default pools are created only inside build() and
         * only when not replaced. Each build() creates fresh default pools.
         */
        private Supplier<ScheduledExecutorService> supervisingExecutor =
                () -> scheduledExecutorService("supervising", 2);
        // The healthchecks come from upstream, so we wrap them with the Tracers.wrap to ensure they have tracing
        // context.
        private Supplier<ScheduledExecutorService> healthCheckExecutor = () ->
                Tracers.wrap(scheduledExecutorService("healthCheck", 10));

        public Builder checkRunInterval(Supplier<Duration> checkRunIntervalValue) {
            checkRunInterval = checkRunIntervalValue;
            return this;
        }

        @Deprecated
        public Builder checkExecutionTimeout(Duration _checkExecutionTimeoutValue) {
            return this;
        }

        public Builder checkComputationStalenessThreshold(Duration checkComputationStalenessThresholdValue) {
            checkComputationStalenessThreshold = checkComputationStalenessThresholdValue;
            return this;
        }

        public Builder clock(Clock clockValue) {
            clock = clockValue;
            return this;
        }

        public Builder supervisingExecutor(ScheduledExecutorService supervisingExecutorService) {
            Preconditions.checkNotNull(supervisingExecutorService, "supervisingExecutorService should not be null");
            this.supervisingExecutor = () -> supervisingExecutorService;
            return this;
        }

        public Builder healthCheckExecutor(ScheduledExecutorService healthCheckExecutorService) {
            Preconditions.checkNotNull(healthCheckExecutorService, "healthCheckExecutorService should not be null");
            this.healthCheckExecutor = () -> healthCheckExecutorService;
            return this;
        }

        /**
         * Sets the callback to invoke upon executing a health check, after the result is
         * updated in the registry.
         *
         * @param value a non-null Runnable callback
         * @return builder
         */
        public Builder onResultUpdate(Runnable value) {
            onResultUpdate = Preconditions.checkNotNull(value, "onResultUpdate Runnable is required");
            return this;
        }

        public SchedulingHealthCheckRegistry build() {
            return new SchedulingHealthCheckRegistry(buildRunner(), clock, checkComputationStalenessThreshold);
        }

        private SchedulingHealthCheckRunner buildRunner() {
            return new SchedulingHealthCheckRunner(
                    supervisingExecutor.get(), healthCheckExecutor.get(), checkRunInterval, clock, onResultUpdate);
        }
    }

    private SchedulingHealthCheckRegistry(
            SchedulingHealthCheckRunner healthCheckRunner, Clock clock, Duration checkComputationStalenessThreshold) {
        this.healthCheckRunner = healthCheckRunner;
        this.clock = clock;
        this.checkComputationStalenessThreshold = checkComputationStalenessThreshold;
    }

    /**
     * Registers a new {@link CheckType}, and starts running checks for it. {@link #runChecks} will contain
     * this new result after essentially {@link Duration#ZERO}.
     *
     * @param type  unique type for this check
     * @param check check to run
     */
    @Override
    public void register(CheckType type, HealthCheck check) {
        // Validation and the duplicate test both come before startRunning, so a rejected call
        // never starts a run loop.
        validateCheckType(type);

        // Of concurrent registrations for one type, exactly one sees null and starts running; the
        // others throw.
        HealthCheck previousCheck = checks.putIfAbsent(type, check);
        Preconditions.checkArgument(
                previousCheck == null, "a check has already been registered for type", SafeArg.of("type", type));

        healthCheckRunner.startRunning(type, check);
    }

    /**
     * Registers a new {@link CheckType} and returns the cached version if it is already present.
     * If not present, the check is added and run (as per {@link #register(CheckType, HealthCheck)}).
     *
     * @param type  unique type for this check
     * @param check check to run for the first time if absent
     * @return the cached check for this CheckType or the one just registered.
     */
    @Override
    public HealthCheck registerIfAbsent(CheckType type, Supplier<HealthCheck> check) {
        validateCheckType(type);
        // Under ConcurrentHashMap the mapping function runs at most once for an absent key. So
        // only the caller that adds the check calls the supplier and starts it. If the supplier
        // throws, nothing is stored or started.
        return checks.computeIfAbsent(type, _ignored -> {
            HealthCheck healthCheck = check.get();
            healthCheckRunner.startRunning(type, healthCheck);
            return healthCheck;
        });
    }

    private static void validateCheckType(CheckType type) {
        if (!TYPE_PATTERN.matcher(type.get()).matches()) {
            throw new IllegalArgumentException(
                    String.format("'%s' must be uppercase and underscores only.", type.get()));
        }
    }

    /**
     * Returns the {@link HealthCheck} for a {@link CheckType} if present. This method does not evaluate the check -
     * this must be done by calling {@link HealthCheck#checkHealth()} manually.
     * @param type check to run
     * @return a health check, if available
     */
    @Override
    public Optional<HealthCheck> get(CheckType type) {
        return Optional.ofNullable(checks.get(type));
    }

    @Override
    public Map<CheckType, HealthCheckResult> runChecks() {
        // Reads cached results only; no check runs here, so this returns at once even while checks
        // are slow or hung.
        Map<CheckType, TimestampedHealthCheckResult> timestampedResults = healthCheckRunner.getResults();
        return ImmutableMap.<CheckType, HealthCheckResult>builder()
                .putAll(Maps.transformValues(timestampedResults, TimestampedHealthCheckResult::result))
                .put(
                        HEALTH_CHECK_COMPUTATION_STALENESS_TYPE,
                        healthCheckComputationStalenessResult(timestampedResults))
                .buildOrThrow();
    }

    /**
     * Lists every type whose latest result was recorded longer ago than the threshold. Timestamps
     * move only when a run finishes, so a hung check turns stale. So does a check whose first run
     * has not ended. With no checks registered the result is HEALTHY.
     */
    private HealthCheckResult healthCheckComputationStalenessResult(
            Map<CheckType, TimestampedHealthCheckResult> timestampedResults) {
        // With a 5 minute threshold and the clock at 10:00:00, results computed before 09:55:00
        // are stale. isBefore is strict, so one computed at exactly 09:55:00 is not.
        Instant threshold = clock.instant().minus(checkComputationStalenessThreshold);
        // getSeconds drops the fraction, so a 90.5 second threshold is reported as 90 seconds.
        long checkComputationStalenessThresholdSeconds = checkComputationStalenessThreshold.getSeconds();

        Set<CheckType> staleChecks = EntryStream.of(timestampedResults)
                .mapValues(TimestampedHealthCheckResult::computedAt)
                .filterValues(computedAt -> computedAt.isBefore(threshold))
                .keys()
                .toSet();
        if (staleChecks.isEmpty()) {
            return HealthCheckResult.builder()
                    .state(HealthState.HEALTHY)
                    .message(
                            "All healthcheck results have been computed within the last "
                                    + checkComputationStalenessThresholdSeconds
                                    + " seconds.")
                    .build();
        } else {
            return HealthCheckResult.builder()
                    .state(HealthState.WARNING)
                    .message(
                            "Some healthcheck results have not been computed within the last "
                                    + checkComputationStalenessThresholdSeconds
                                    + " seconds.")
                    .putParams("staleHealthChecks", staleChecks)
                    .build();
        }
    }
}

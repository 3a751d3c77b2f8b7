/*
 * Periodically walks a tagged metric registry and writes each metric as a MetricLogV1 entry
 * through MetricLogger, tagged with an entity when one is configured. The start methods run
 * reportOnCurrentThread at a fixed rate on the scheduled executor, while report and close hand the
 * same work to the reporting executor. Non-gauge metrics are recorded inline; gauge reads go
 * through a BackpressureExecutor, and the activeGauges set skips a gauge whose previous read has
 * not finished. Lazily reported metrics that were never updated are skipped and counted per type,
 * and the first time one is reported, a zero entry dated one interval earlier is written first.
 * The concurrent fields are shared between scheduled runs, manual reports and gauge tasks.
 */
package com.palantir.sls.logging.metric;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Reporter;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.MoreExecutors;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.spec.logging.MetricLogV1;
import com.palantir.tracing.Tracers;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import com.palantir.tritium.time.UtcTimestamp;

import java.time.Clock;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.slf4j.MDC;

/**
 * Reports metrics from a tagged metric registry using the {@link MetricLogger}.
 */
@SuppressWarnings({"AnnotateFormatMethod", "UnnecessarilyFullyQualified"}) // allow slf4j formatting.
public final class ScheduledTaggedMetricLogReporter implements Reporter {

    private static final SafeLogger log = SafeLoggerFactory.get(ScheduledTaggedMetricLogReporter.class);

    // These constants are used to set the MDCs in the logs.
    private static final String EXECUTION_ID_MDC = "com.palantir.logsafe.SafeArg~executionId";
    // Set only while debug logging is enabled, around the handling of one metric, so per-metric
    // debug lines carry that metric's name.
    private static final String METRIC_MDC = "com.palantir.logsafe.SafeArg~metric";

    // Passed with GAUGE_TARGET_CONCURRENT_TASKS to the BackpressureExecutor that runs gauge reads.
    private static final Duration GAUGE_TOO_LONG_THRESHOLD = Duration.ofMillis(500);

    // Package-private so tests can read the gauge concurrency target.
    @VisibleForTesting
    static final int GAUGE_TARGET_CONCURRENT_TASKS = 2;

    // Used as the default for both the initial delay and the reporting interval, in the builder
    // and in the deprecated constructors.
    private static final Duration DEFAULT_INITIAL_DELAY = Duration.ofSeconds(30);

    // When empty, entries go through the MetricLogger overload that takes no entity.
    private final Optional<Entity> entity;
    private final TaggedMetricRegistry registry;
    private final ScheduledExecutorService scheduledExecutor;
    private final ExecutorService reportingExecutor;
    private final Executor gaugeReportingExecutor;
    private final Duration initialDelay;
    private final Duration reportingInterval;
    private final IncludeGauges includeGauges;
    private final Clock clock;

    // Names of gauges whose read is queued or running; a name is added before submission and
    // removed when the task finishes or when submission throws.
    private final Set<MetricName> activeGauges = ConcurrentHashMap.newKeySet();
    // Names of lazy metrics for which the initial-zero step has already run, whether or not it
    // wrote an entry; pruned after each cycle to the lazy metrics seen in that cycle.
    private final Set<MetricName> initialZeroMetricRecorded = ConcurrentHashMap.newKeySet();
    // Time of the first report, set once and compared against zero-entry timestamps.
    private final AtomicReference<OffsetDateTime> firstReportTime = new AtomicReference<>();
    // Current recurring task; swapped atomically so that start and stop called from different
    // threads cancel whichever task was there before.
    private final AtomicReference<ScheduledFuture<?>> recurringReportTask = new AtomicReference<>();

    private ScheduledTaggedMetricLogReporter(
            Optional<Entity> entity,
            TaggedMetricRegistry registry,
            ScheduledExecutorService scheduledExecutor,
            ExecutorService reportingExecutor,
            Duration initialDelay,
            Duration reportingInterval,
            IncludeGauges includeGauges,
            Clock clock) {

        // Only the entity is checked here; the builder checks the other arguments before calling.
        this.entity = Preconditions.checkNotNull(entity, "entity");
        this.registry = registry;
        this.scheduledExecutor = scheduledExecutor;
        this.reportingExecutor = reportingExecutor;
        this.includeGauges = includeGauges;
        this.initialDelay = initialDelay;
        this.reportingInterval = reportingInterval;
        this.clock = clock;

        // Gauges have the potential to black-hole the reporting thread if they take a really long time to
        // execute. To protect against this, we execute gauge reporting on a separate executor and use backpressure
        // to limit how many gauge reports run at once.
        this.gaugeReportingExecutor = new BackpressureExecutor(
                reportingExecutor, scheduledExecutor, GAUGE_TARGET_CONCURRENT_TASKS, GAUGE_TOO_LONG_THRESHOLD);
    }

    /**
     * Creates a new {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Prefer the {@link #builder()} API for new usages.
     */
    @Deprecated
    public ScheduledTaggedMetricLogReporter(TaggedMetricRegistry registry, ScheduledExecutorService scheduledExecutor) {
        // A direct executor service means report() runs on the caller's thread, and gauge reads
        // run on whichever thread the BackpressureExecutor hands them to.
        this(
                Optional.empty(),
                registry,
                scheduledExecutor,
                MoreExecutors.newDirectExecutorService(),
                DEFAULT_INITIAL_DELAY,
                DEFAULT_INITIAL_DELAY,
                IncludeGauges.YES,
                Clock.systemUTC());
    }

    /**
     * Prefer the {@link #builder()} API for new usages.
     */
    @Deprecated
    public ScheduledTaggedMetricLogReporter(
            Entity entity, TaggedMetricRegistry registry, ScheduledExecutorService scheduledExecutor) {
        // Same defaults as the constructor above, but every entry is logged under the given
        // entity.
        this(
                Optional.of(entity),
                registry,
                scheduledExecutor,
                MoreExecutors.newDirectExecutorService(),
                DEFAULT_INITIAL_DELAY,
                DEFAULT_INITIAL_DELAY,
                IncludeGauges.YES,
                Clock.systemUTC());
    }

    /**
     * Prefer the {@link #start() new start} API and pass the interval in when building the instance using the
     * {@link Builder}.
     */
    @Deprecated
    public void start(long period, TimeUnit timeUnit) {
        // The period serves as both the initial delay and the rate; zero entries are still dated
        // back by the built reportingInterval, not by this period.
        reportingScheduled(scheduledExecutor.scheduleAtFixedRate(
                this::reportOnCurrentThread,
                period,
                period,
                timeUnit));
    }

    /**
     * Starts this reporting service, scheduling at a fixed interval to report metrics from the tagged metric registry.
     * Any previously scheduled reporting task is canceled.
     */
    public void start() {
        // The scheduled task runs the report directly on the scheduled executor's thread; only
        // gauge reads are passed on to other executors.
        reportingScheduled(scheduledExecutor.scheduleAtFixedRate(
                this::reportOnCurrentThread,
                initialDelay.toNanos(),
                reportingInterval.toNanos(),
                TimeUnit.NANOSECONDS));
    }

    /**
     * Stops the scheduled reporting task, if any. This method is idempotent.
     */
    public void stop() {
        // getAndSet(null) makes concurrent stop calls cancel the task at most once; cancel(false)
        // lets a report already in progress finish.
        ScheduledFuture<?> maybeExisting = recurringReportTask.getAndSet(null);
        if (maybeExisting != null) {
            maybeExisting.cancel(false);
        }
    }

    /**
     * Stops this reporting service, then submits a final report to the reporting executor.
     */
    @Override
    public void close() {
        // Cancelling first stops further scheduled runs from starting before the final report is
        // queued, though a run already in progress may overlap it.
        stop();
        report();
    }

    private void reportingScheduled(ScheduledFuture<?> newlyScheduled) {
        // The atomic swap leaves exactly one live task after repeated start calls, and the
        // previous one is cancelled without interrupting it.
        ScheduledFuture<?> maybeExisting = recurringReportTask.getAndSet(
                Preconditions.checkNotNull(newlyScheduled, "Newly scheduled ScheduledFuture is required"));
        if (maybeExisting != null) {
            log.info("ScheduledTaggedMetricLogReporter started with an active reporting task already running."
                    + " The existing task will be canceled");
            maybeExisting.cancel(false);
        }
    }

    public void report() {
        try {
            // Failures to submit, such as a rejected task on a shut-down executor, are logged
            // instead of thrown, so close does not throw for this reason.
            reportingExecutor.execute(this::reportOnCurrentThread);
        } catch (Throwable e) {
            log.error("Failed to schedule metric reporting", e);
        }
    }

    private void reportOnCurrentThread() {
        // Must happen before reportMetrics, because recordInitialZeroMetric compares against this
        // non-null time.
        initializeFirstReportTimeIfAbsent();
        // A fresh id per run is put in the MDC here and passed to gauge tasks, which run on other
        // threads that do not share this thread's MDC.
        String executionId = UUID.randomUUID().toString();
        MDC.put(EXECUTION_ID_MDC, executionId);

        try {
            // Unless gauges are included, any metric that Reporters identifies as a gauge fails
            // the predicate and is dropped.
            reportMetrics(registry, executionId,
                    metric -> includeGauges == IncludeGauges.YES || !Reporters.isGauge(metric));
        } catch (Throwable e) {
            log.error("Failed to report metrics", e);
        } finally {
            // Removed in finally so a pooled thread does not carry this run's id into unrelated
            // logs.
            MDC.remove(EXECUTION_ID_MDC);
        }
    }

    private void initializeFirstReportTimeIfAbsent() {
        // The plain get avoids a compareAndSet on every run, and compareAndSet ensures only the
        // first of two racing runs sets the time.
        if (firstReportTime.get() == null) {
            firstReportTime.compareAndSet(null, UtcTimestamp.utc(clock.instant()));
        }
    }

    /**
     * Report metrics for which the supplied {@code predicate} returns true.
     */
    private void reportMetrics(
            TaggedMetricRegistry metricRegistry,
            String executionId,
            Predicate<Metric> predicate) {
        // An AtomicLong serves as a mutable counter that the lambda below can update.
        AtomicLong numMetrics = new AtomicLong(0);
        Set<MetricName> reportedLazyMetrics = new HashSet<>();
        Map<String, AtomicLong> skippedMetrics = new HashMap<>();

        log.debug("Reporting metrics");
        metricRegistry.forEachMetric((name, metric) -> {
            numMetrics.incrementAndGet();
            // Read once per metric so the MDC removal in finally matches the put, even if the log
            // level changes in between.
            boolean setNameMdc = log.isDebugEnabled();
            if (setNameMdc) {
                MDC.put(METRIC_MDC, name.toString());
            }
            try {
                // Metrics rejected here still count toward num-metrics.
                if (!predicate.test(metric)) {
                    log.debug("Failed predicate");
                    return;
                }

                if (Reporters.supportsLazyReporting(metric)) {
                    // Recorded even when the metric is skipped below, so its entry in
                    // initialZeroMetricRecorded survives the pruning at the end.
                    reportedLazyMetrics.add(name);
                    // No entry is written for such a metric; it only adds to a per-type count. For
                    // example, two never-updated meters and one never-updated timer produce a
                    // count of 2 for the meter type and 1 for the timer type.
                    if (Reporters.metricHasNeverBeenUpdated(metric)) {
                        String metricType = Reporters.getMetricType(metric);
                        if (!skippedMetrics.containsKey(metricType)) {
                            skippedMetrics.put(metricType, new AtomicLong(0));
                        }
                        skippedMetrics.get(metricType).incrementAndGet();

                        log.debug("Metric never updated");
                        return;
                    }

                    // add returns true only the first time, so the zero entry precedes the real
                    // entry once per name; the name stays recorded even if recordInitialZeroMetric
                    // skips writing during startup.
                    if (initialZeroMetricRecorded.add(name)) {
                        recordInitialZeroMetric(name, metric);
                    }
                }

                // Gauges are read asynchronously; every other metric is logged on this thread.
                if (Reporters.isGauge(metric)) {
                    reportGauge(name, metric, executionId);
                } else {
                    recordMetric(name, metric);
                }
            } catch (Throwable t) {
                // One failing metric is logged and the walk continues with the next.
                handleMetricFailure(name, metric, t);
            } finally {
                if (setNameMdc) {
                    MDC.remove(METRIC_MDC);
                }
            }
        });

        // Drops names that were not seen as lazy metrics this cycle. For example, if a timer is
        // removed from the registry and later re-registered and updated, it gets a new zero entry.
        initialZeroMetricRecorded.retainAll(reportedLazyMetrics);
        // One summary per metric type, after the walk.
        skippedMetrics.forEach(Reporters::reportSkippedMetricsCount);

        log.debug("Finished reporting metrics", SafeArg.of("num-metrics", numMetrics.longValue()));
    }

    private void reportGauge(MetricName name, Metric metric, String executionId) {
        // add returns false if the previous read of this gauge is still queued or running, so this
        // cycle skips it instead of piling up another read.
        if (!activeGauges.add(name)) {
            log.warn(
                    "Gauge {} is still executing from the last report cycle"
                            + " and will be skipped to avoid overloading the system",
                    SafeArg.of("gaugeName", name));
            return;
        }

        try {
            // Tracers.wrap carries the trace context to the gauge thread, and the MDC keys are set
            // again there because the MDC belongs to each thread.
            gaugeReportingExecutor.execute(Tracers.wrap(() -> {
                MDC.put(EXECUTION_ID_MDC, executionId);
                boolean setNameMdc = log.isDebugEnabled();
                if (setNameMdc) {
                    MDC.put(METRIC_MDC, name.toString());
                }
                try {
                    recordMetric(name, metric);
                } catch (Throwable t) {
                    handleMetricFailure(name, metric, t);
                } finally {
                    // Removed in finally so a gauge that throws can still be read in the next
                    // cycle.
                    if (!activeGauges.remove(name)) {
                        log.error("Failed to remove gauge {} from activeGauges. This should never happen",
                                SafeArg.of("gaugeName", name));
                    }
                    MDC.remove(EXECUTION_ID_MDC);
                    if (setNameMdc) {
                        MDC.remove(METRIC_MDC);
                    }
                }
            }));
        } catch (RuntimeException e) {
            // We haven't successfully scheduled this task, so we don't want its name to live for ever in active gauges.
            activeGauges.remove(name);
            // The rethrow reaches the per-metric catch in reportMetrics, which logs it as a
            // failure for this metric.
            throw e;
        }
    }

    private static void handleMetricFailure(MetricName name, Metric metric, Throwable throwable) {
        log.warn("Failed to log metric",
                SafeArg.of("metric", name),
                SafeArg.of("type", metric.getClass().getSimpleName()),
                throwable);
    }

    private void recordMetric(MetricName name, Metric metric) {
        // Empty only for a metric type that metricLog does not recognise.
        Optional<MetricLogV1> logEntry = metricLog(name, metric);
        if (!logEntry.isPresent()) {
            log.debug("No log");
            return;
        }

        recordMetricLog(logEntry.get());
    }

    private void recordInitialZeroMetric(MetricName name, Metric metric) {
        // One interval before now. With a 30-second interval, a metric first updated 10 seconds
        // after the first report gives a target 20 seconds before it and is skipped; one first
        // updated 45 seconds after gets a zero entry dated 15 seconds after the first report.
        OffsetDateTime targetTime = UtcTimestamp.now(clock).minus(reportingInterval);
        if (targetTime.isBefore(firstReportTime.get())) {
            // We're so close to starting up that our targetTime is before the firstReportTime so we shouldn't
            // record a 0 metric as it'd be inaccurate.
            log.debug("Avoiding writing a zero for a metric update so quickly on startup");
            return;
        }

        // Only meters, histograms and timers have zero forms; other lazy types log a warning and
        // write nothing.
        Optional<MetricLogV1> logEntry = initialZeroMetricLog(name, metric, targetTime);
        if (!logEntry.isPresent()) {
            log.debug("No log");
            return;
        }
        recordMetricLog(logEntry.get());
    }

    private void recordMetricLog(MetricLogV1 logEntry) {
        // Picks the MetricLogger overload by whether an entity was configured.
        if (this.entity.isPresent()) {
            MetricLogger.metric(this.entity.get(), logEntry);
        } else {
            MetricLogger.metric(logEntry);
        }
        log.debug("Logged successfully");
    }

    private static Optional<MetricLogV1> metricLog(MetricName metricName, Metric metric) {
        String name = metricName.safeName();
        Map<String, String> tags = metricName.safeTags();
        // Checks run in order, so a metric implementing several of these interfaces is logged as
        // the first one matched.
        if (metric instanceof Counter) {
            return Optional.of(MetricLogs.v1counter(name, (Counter) metric, tags));
        }
        if (metric instanceof Meter) {
            return Optional.of(MetricLogs.v1meter(name, (Meter) metric, tags));
        }
        if (metric instanceof Histogram) {
            return Optional.of(MetricLogs.v1histogram(name, (Histogram) metric, tags));
        }
        if (metric instanceof Gauge) {
            // Gauges use the safe variant, since reading a gauge runs arbitrary code.
            return Optional.of(MetricLogs.safeV1gauge(name, (Gauge<?>) metric, tags));
        }
        if (metric instanceof Timer) {
            return Optional.of(MetricLogs.v1timer(name, (Timer) metric, tags));
        }
        log.warn("Unknown metric type", SafeArg.of("type", metric.getClass().getName()));
        return Optional.empty();
    }

    @SuppressWarnings({"CyclomaticComplexity"}) // lots of if statements
    private static Optional<MetricLogV1> initialZeroMetricLog(MetricName metricName, Metric metric,
            OffsetDateTime time) {
        String name = metricName.safeName();
        Map<String, String> tags = metricName.safeTags();
        // Counters and gauges have no zero form here, so they fall through to the warning.
        if (metric instanceof Meter) {
            return Optional.of(MetricLogs.zeroV1meter(name, tags, time));
        }
        if (metric instanceof Histogram) {
            return Optional.of(MetricLogs.zeroV1histogram(name, tags, time));
        }
        if (metric instanceof Timer) {
            return Optional.of(MetricLogs.zeroV1timer(name, tags, time));
        }
        log.warn("Metric type not supported for initial zero metric", SafeArg.of("type", metric.getClass().getName()));
        return Optional.empty();
    }

    /**
     * Builder for {@link ScheduledTaggedMetricLogReporter}.
     */
    @SuppressWarnings("HiddenField")
    public static final class Builder {
        /**
         * The registry and both executors start as null and must be set before build.
         */
        private Optional<Entity> entity = Optional.empty();
        @Nullable private TaggedMetricRegistry registry = null;
        @Nullable private ScheduledExecutorService scheduledExecutor = null;
        @Nullable private ExecutorService reportingExecutor = null;
        private Duration initialDelay = DEFAULT_INITIAL_DELAY;
        private Duration reportingInterval = DEFAULT_INITIAL_DELAY;
        private IncludeGauges includeGauges = IncludeGauges.YES;
        private Clock clock = Clock.systemUTC();

        private Builder() {}

        public Builder registry(TaggedMetricRegistry value) {
            registry = value;
            return this;
        }

        /** Optional. */
        public Builder entity(Entity value) {
            // Optional.of rejects a null entity with an exception.
            entity = Optional.of(value);
            return this;
        }

        /**
         * Required; it runs the recurring schedule and is also handed to the BackpressureExecutor.
         */
        public Builder scheduledExecutor(ScheduledExecutorService value) {
            scheduledExecutor = value;
            return this;
        }

        /**
         * Required; used to {@link ExecutorService#execute} actual metric reporting work.
         */
        public Builder reportingExecutor(ExecutorService value) {
            reportingExecutor = value;
            return this;
        }

        /**
         * Optional; defaults to {@link IncludeGauges#YES}.
         */
        public Builder includeGauges(IncludeGauges value) {
            // Rejects null, so the reporter's gauge check always compares against a real value.
            includeGauges = Preconditions.checkNotNull(value, "includeGauges");
            return this;
        }

        /**
         * Optional; defaults to 30 seconds.
         */
        public Builder initialDelay(Duration value) {
            initialDelay = Preconditions.checkNotNull(value, "initialDelay");
            return this;
        }

        /**
         * Optional; defaults to 30 seconds.
         */
        public Builder reportingInterval(Duration value) {
            reportingInterval = Preconditions.checkNotNull(value, "reportingInterval");
            return this;
        }

        @VisibleForTesting
        Builder clock(Clock value) {
            clock = Preconditions.checkNotNull(value, "clock");
            return this;
        }

        public ScheduledTaggedMetricLogReporter build() {
            // checkNotNull throws here if the registry, scheduledExecutor or reportingExecutor was
            // never set.
            return new ScheduledTaggedMetricLogReporter(
                    entity,
                    Preconditions.checkNotNull(registry, "registry"),
                    Preconditions.checkNotNull(scheduledExecutor, "scheduledExecutor"),
                    Preconditions.checkNotNull(reportingExecutor, "reportingExecutor"),
                    Preconditions.checkNotNull(initialDelay, "initialDelay"),
                    Preconditions.checkNotNull(reportingInterval, "reportingInterval"),
                    includeGauges,
                    clock);
        }
    }
}

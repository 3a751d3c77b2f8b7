/*
 * Samples every gauge in a tagged metric registry and logs each value through MetricLogger. start
 * schedules a supervisor on supervisingExecutor that rescans the registry every
 * delayBetweenSamples. It gives each new gauge its own fixed-delay sampling job on
 * samplingExecutor and cancels jobs for gauges that disappeared. The map of running jobs is
 * replaced whole in a volatile field. A second supervisor job warns about gauges whose schedule is
 * overdue, and sampleAllMetrics runs one sample of every gauge at once, completing when all have
 * finished.
 */
package com.palantir.sls.logging.metric;

import com.codahale.metrics.Gauge;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;
import com.palantir.sls.spec.logging.MetricLogV1;
import com.palantir.tracing.CloseableTracer;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.time.Duration;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.immutables.value.Value;

/**
 * Logs Gauge metrics as {@link MetricLogV1} from a provided {@link TaggedMetricRegistry}.
 *
 * <p>The {@link #start} method schedules regular sampling of all registered Gauge metrics. The concurrency mode of
 * this component is restricted by the properties of the constructor injected dependencies. This reporter never uses
 * more concurrency than what is provided by the <code>samplingExecutor</code>, however using
 * <code>samplingExecutor</code> with more than one thread also leads to lower latency between the request for sampling
 * metrics and their evaluation.
 */
final class GaugeReporter implements MetricLogReporter {

    private static final SafeLogger log = SafeLoggerFactory.get(GaugeReporter.class);

    private final ScheduledExecutorService supervisingExecutor;
    private final ScheduledExecutorService samplingExecutor;
    private final TaggedMetricRegistry registry;
    private final Duration delayBetweenSamples;

    /**
     * Never mutated, only replaced by ensureAllGaugesAreScheduled, so slowLog on another
     * supervisor thread always iterates a complete snapshot.
     */
    private volatile ImmutableMap<NamedGauge, ScheduledFuture<?>> currentlyScheduledGauges = ImmutableMap.of();

    GaugeReporter(
            ScheduledExecutorService supervisingExecutor,
            ScheduledExecutorService samplingExecutor,
            TaggedMetricRegistry registry,
            Duration delayBetweenSamples) {
        this.supervisingExecutor = supervisingExecutor;
        this.samplingExecutor = samplingExecutor;
        this.registry = registry;
        this.delayBetweenSamples = delayBetweenSamples;
    }

    @Override
    public void start() {
        // Registry scanning starts at once, while the slow-gauge check first runs one full period
        // later and then repeats at the same interval.
        supervisingExecutor.scheduleWithFixedDelay(
                this::ensureAllGaugesAreScheduled, 0, delayBetweenSamples.toMillis(), TimeUnit.MILLISECONDS);

        // Periodically warns about gauges that have fallen behind their sampling schedule.
        supervisingExecutor.scheduleWithFixedDelay(
                this::slowLog, delayBetweenSamples.toMillis(), delayBetweenSamples.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public ListenableFuture<Void> sampleAllMetrics() {
        ListeningScheduledExecutorService guavaExecutor = MoreExecutors.listeningDecorator(samplingExecutor);

        List<? extends ListenableFuture<?>> futures = getGauges().stream()
                .map(SampleTask::new)
                .map(guavaExecutor::submit)
                .collect(ImmutableList.toImmutableList());
        // allAsList fails if any sample future fails; SampleTask already catches RuntimeException,
        // so only an Error would fail it.
        ListenableFuture<List<Object>> all = Futures.allAsList(futures);
        // Maps the list of per-gauge results to null to yield a Void future.
        return Futures.transform(all, _unused -> null, samplingExecutor);
    }

    /** Ensures that all registered gauges are being logged, removes supervision over removed gauges. */
    private void ensureAllGaugesAreScheduled() {
        ImmutableSet<NamedGauge> desired = getGauges();
        ImmutableMap.Builder<NamedGauge, ScheduledFuture<?>> updatedMap = ImmutableMap.builder();

        // Membership uses NamedGauge equality on both name and gauge object, so a gauge
        // re-registered under the same name with a new Gauge instance counts as removed and new:
        // its old job is cancelled and a fresh one started.
        Maps.filterKeys(currentlyScheduledGauges, desired::contains).forEach(updatedMap::put);
        Maps.filterKeys(currentlyScheduledGauges, entry -> !desired.contains(entry))
                .forEach(GaugeReporter::stopGauge);

        // currentlyScheduledGauges still holds the previous map here, so this selects only gauges
        // not yet scheduled.
        Sets.filter(desired, entry -> !currentlyScheduledGauges.containsKey(entry))
                .forEach(entry -> updatedMap.put(entry, sampleGaugeRegularly(entry)));

        // buildOrThrow rejects duplicate keys; the two puts above come from disjoint sets, so each
        // gauge is added once.
        currentlyScheduledGauges = updatedMap.buildOrThrow();
    }

    private void slowLog() {
        // For a fixed-delay job, getDelay turns negative once its next run is overdue, such as
        // while a sample is still running or queued. Negating that value gives seconds overdue.
        // Example: with a 60s delay, getDelay of -75 gives 75, which is above 60 and gets logged.
        // getSeconds truncates, so a sub-second delay compares against 0.
        ImmutableMap<String, Long> slowGauges = currentlyScheduledGauges.entrySet().stream()
                .filter(entry -> getTimeRunningInSeconds(entry.getValue()) > delayBetweenSamples.getSeconds())
                .map(entry -> new AbstractMap.SimpleImmutableEntry<>(
                        entry.getKey().name().toString(),
                        getTimeRunningInSeconds(entry.getValue())))
                .collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));
        if (!slowGauges.isEmpty()) {
            log.warn("Slow gauges", SafeArg.of("elapsedSeconds", slowGauges));
        }
    }

    private static long getTimeRunningInSeconds(ScheduledFuture<?> scheduledFuture) {
        return -1L * scheduledFuture.getDelay(TimeUnit.SECONDS);
    }

    private static void stopGauge(NamedGauge _unused, ScheduledFuture<?> future) {
        // Cancels further samples and interrupts a sample that is currently running
        future.cancel(true);
    }

    private ScheduledFuture<?> sampleGaugeRegularly(NamedGauge namedGauge) {
        // Initial delay 0 samples a new gauge immediately; with fixed delay the next sample starts
        // delayBetweenSamples after the previous one ends, so one gauge's samples never overlap.
        return samplingExecutor.scheduleWithFixedDelay(
                new SampleTask(namedGauge), 0, delayBetweenSamples.toMillis(), TimeUnit.MILLISECONDS);
    }

    private ImmutableSet<NamedGauge> getGauges() {
        ImmutableSet.Builder<NamedGauge> builder = ImmutableSet.builder();
        registry.forEachMetric((name, metric) -> {
            if (Reporters.isGauge(metric)) {
                // The cast relies on the Reporters.isGauge check just above; other metric types
                // are skipped.
                builder.add(ImmutableNamedGauge.of(name, (Gauge<?>) metric));
            }
        });
        return builder.build();
    }

    @Value.Immutable
    interface NamedGauge {

        @Value.Parameter
        MetricName name();

        @Value.Parameter
        Gauge<?> gauge();

        @Value.Lazy
        default String spanName() {
            // Computed on first call and cached per instance by the generated class.
            return Reporters.metricNameSpanName(name());
        }
    }

    private static final class SampleTask implements Runnable {
        private final NamedGauge namedGauge;

        SampleTask(NamedGauge namedGauge) {
            this.namedGauge = namedGauge;
        }

        @Override
        public void run() {
            // Catching RuntimeException keeps a failing gauge's fixed-delay job alive, since a
            // scheduled task that throws gets no further runs.
            try (CloseableTracer t = CloseableTracer.startSpan(namedGauge.spanName())) {
                MetricLogger.metric(MetricLogs.safeV1gauge(
                        namedGauge.name().safeName(), namedGauge.gauge(), namedGauge.name().safeTags()));
            } catch (RuntimeException e) {
                log.warn(
                        "Failed to log metric",
                        SafeArg.of("metric", namedGauge.name().toString()),
                        SafeArg.of("type", namedGauge.gauge().getClass().getSimpleName()),
                        e);
            }
        }
    }
}

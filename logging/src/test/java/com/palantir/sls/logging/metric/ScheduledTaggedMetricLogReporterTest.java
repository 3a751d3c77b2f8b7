/*
 * Runs ScheduledTaggedMetricLogReporter over a small hand-filled registry and checks the
 * MetricLogV1 records that reach MetricLogger subscribers. There is one record per metric, with
 * type, tags and values taken from the metric's kind. A meter that has never been marked is left
 * out until it is updated. The reporting executor is a direct one that runs its tasks on the
 * calling thread.
 */
package com.palantir.sls.logging.metric;

import static org.assertj.core.api.Assertions.assertThat;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.SlidingWindowReservoir;
import com.codahale.metrics.Timer;
import com.google.common.util.concurrent.MoreExecutors;
import com.palantir.sls.spec.logging.MetricLogV1;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;
import org.junit.jupiter.api.Test;

class ScheduledTaggedMetricLogReporterTest {

    /** Holds whatever metrics a test puts in; the reporter only walks them. */
    private static final class MapRegistry implements TaggedMetricRegistry {
        /**
         * Insertion-ordered, so forEachMetric walks the metrics in the order the test added them;
         * the assertions still do not depend on that order.
         */
        private final Map<MetricName, Metric> metrics = new LinkedHashMap<>();

        @Override
        public Meter meter(MetricName name) {
            // Creates the meter on first request and returns the same one afterwards; the cast
            // holds only while no other metric kind is stored under the name.
            return (Meter) metrics.computeIfAbsent(name, unused -> new Meter());
        }

        @Override
        public Histogram histogram(MetricName name) {
            // The test never calls this; histograms are put into the map directly instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public void registerWithReplacement(MetricName name, Gauge<?> gauge) {
            metrics.put(name, gauge);
        }

        @Override
        public void forEachMetric(BiConsumer<MetricName, Metric> consumer) {
            metrics.forEach(consumer);
        }
    }

    private static MetricName name(String name) {
        // Each name carries the safe tag service=test, which the reporter copies into the tags of
        // every log.
        return MetricName.builder().safeName(name).putSafeTags("service", "test").build();
    }

    @Test
    void reportsOneMetricLogPerMetricAndSkipsMeterUntilItIsUpdated() {
        MapRegistry registry = new MapRegistry();
        Counter counter = new Counter();
        counter.inc(3);
        registry.metrics.put(name("counter"), counter);
        Histogram histogram = new Histogram(new SlidingWindowReservoir(10));
        histogram.update(7);
        registry.metrics.put(name("histogram"), histogram);
        Timer timer = new Timer();
        timer.update(Duration.ofMillis(2));
        registry.metrics.put(name("timer"), timer);
        registry.registerWithReplacement(name("gauge"), () -> 42);
        // Created but not marked, so its count is zero and the first report must skip it.
        Meter idle = registry.meter(name("idle.meter"));

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        List<MetricLogV1> logs = new ArrayList<>();
        MetricLogger.subscribe("reporter-test", (MetricLogSubscriber) logs::add);
        try {
            ScheduledTaggedMetricLogReporter reporter = ScheduledTaggedMetricLogReporter.builder()
                    .registry(registry)
                    .scheduledExecutor(scheduler)
                    .reportingExecutor(MoreExecutors.newDirectExecutorService())
                    .build();
            // A single pass, and the assertions that follow expect all of its logs to have arrived
            // by the time it returns.
            reporter.report();
            assertThat(logs).extracting(MetricLogV1::getMetricName)
                    .containsExactlyInAnyOrder("counter", "histogram", "timer", "gauge");
            assertThat(logs).allSatisfy(log -> {
                assertThat(log.getType()).isEqualTo("metric.1");
                assertThat(log.getTags()).containsExactly(Map.entry("service", "test"));
            });
            // A counter incremented by 3 reports a single value, count 3.
            assertThat(byName(logs, "counter").getValues()).containsExactly(Map.entry("count", 3L));
            assertThat(byName(logs, "histogram").getMetricType()).isEqualTo("histogram");
            // One update of 7 gives max 7, and the summary includes the 99.9th percentile key
            // p999.
            assertThat(byName(logs, "histogram").getValues()).containsEntry("max", 7L).containsKey("p999");
            assertThat(byName(logs, "timer").getValues()).containsEntry("count", 1L);
            // The gauge value is reported as given, here the Integer 42 rather than a long.
            assertThat(byName(logs, "gauge").getValues()).containsExactly(Map.entry("value", 42));

            logs.clear();
            // One mark makes the meter reportable, with count 1 plus rate values such as
            // fifteenMinuteRate.
            idle.mark();
            reporter.report();
            assertThat(byName(logs, "idle.meter").getMetricType()).isEqualTo("meter");
            assertThat(byName(logs, "idle.meter").getValues()).containsEntry("count", 1L).containsKey("fifteenMinuteRate");
        } finally {
            MetricLogger.unsubscribe("reporter-test");
            // Runs even when an assertion fails: unsubscribing keeps later tests from receiving
            // metric logs, and shutdownNow stops the scheduler thread.
            scheduler.shutdownNow();
        }
    }

    private static MetricLogV1 byName(List<MetricLogV1> logs, String name) {
        // Returns the first log with that metric name, throwing NoSuchElementException when none
        // was reported.
        return logs.stream().filter(log -> log.getMetricName().equals(name)).findFirst().orElseThrow();
    }
}

package com.palantir.sls.logging.metric;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Timer;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;
import com.palantir.tritium.metrics.registry.MetricName;

import java.util.concurrent.atomic.AtomicLong;

/** Helpers the metric reporters share. */
final class Reporters {
    private static final SafeLogger log = SafeLoggerFactory.get(Reporters.class);

    private Reporters() {}

    static boolean isGauge(Metric metric) {
        return metric instanceof Gauge;
    }

    /** The span name of one gauge sample. */
    static String metricNameSpanName(MetricName name) {
        // For example, a safe name of jvm.gc gives "metric: jvm.gc".
        return "metric: " + name.safeName();
    }

    /** Only the kinds that {@link MetricLogs} has a zero factory for. */
    static boolean supportsLazyReporting(Metric metric) {
        return metric instanceof Meter || metric instanceof Histogram || metric instanceof Timer;
    }

    /** Called only after {@link #supportsLazyReporting}, so the metric counts. */
    static boolean metricHasNeverBeenUpdated(Metric metric) {
        // Meter, Histogram and Timer all implement Counting in Dropwizard, so the cast holds. Any
        // other metric would throw ClassCastException.
        return ((Counting) metric).getCount() == 0;
    }

    /** The metric type that {@link MetricLogs} writes for a metric that supports lazy reporting. */
    static String getMetricType(Metric metric) {
        if (metric instanceof Meter) {
            return "meter";
        }
        // Any metric that is neither a Meter nor a Timer is named "histogram", so callers must
        // check supportsLazyReporting first.
        return metric instanceof Timer ? "timer" : "histogram";
    }

    /**
     * Logged at debug level only. The count is read once, when the message is built.
     */
    static void reportSkippedMetricsCount(String metricType, AtomicLong count) {
        log.debug(
                "Skipped {} metrics that were never updated: {}",
                SafeArg.of("metricType", metricType),
                SafeArg.of("count", count.get()));
    }
}

// Stand-in for an external library the project cannot use: a registry of metrics named with tags.
package com.palantir.tritium.metrics.registry;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import java.util.function.BiConsumer;

public interface TaggedMetricRegistry {
    /** The meter of this name, created on first use. */
    Meter meter(MetricName name);

    /** The histogram of this name, created on first use. */
    Histogram histogram(MetricName name);

    /** Registers the gauge, replacing whatever was registered under the name. */
    void registerWithReplacement(MetricName name, Gauge<?> gauge);

    void forEachMetric(BiConsumer<MetricName, Metric> consumer);
}

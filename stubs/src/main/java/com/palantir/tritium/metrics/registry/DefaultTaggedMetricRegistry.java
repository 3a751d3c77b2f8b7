// Stand-in for an external library the project cannot use: Dropwizard metrics in a map keyed by MetricName.
package com.palantir.tritium.metrics.registry;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.SlidingTimeWindowArrayReservoir;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

final class DefaultTaggedMetricRegistry implements TaggedMetricRegistry {
    private final ConcurrentMap<MetricName, Metric> metrics = new ConcurrentHashMap<>();

    @Override
    public Meter meter(MetricName name) {
        return getOrAdd(name, Meter.class, Meter::new);
    }

    @Override
    public Histogram histogram(MetricName name) {
        return getOrAdd(name, Histogram.class, () -> new Histogram(new SlidingTimeWindowArrayReservoir(5, TimeUnit.MINUTES)));
    }

    @Override
    public void registerWithReplacement(MetricName name, Gauge<?> gauge) {
        metrics.put(name, gauge);
    }

    @Override
    public void forEachMetric(BiConsumer<MetricName, Metric> consumer) {
        metrics.forEach(consumer);
    }

    /**
     * A name already held by another metric type makes this stub throw ClassCastException, where
     * Tritium's registry throws an IllegalArgumentException naming both types.
     */
    private <T extends Metric> T getOrAdd(MetricName name, Class<T> type, Supplier<T> factory) {
        return type.cast(metrics.computeIfAbsent(name, unused -> factory.get()));
    }
}

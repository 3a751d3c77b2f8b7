/*
 * Builds MetricLogV1 records from Dropwizard metrics. Each factory reads the metric's values into
 * a map, names the metric type, and passes name, values and tags to one private builder that sets
 * the log type and a time. The live factories use the current time. The zero factories take a time
 * from the caller and set every key to 0, using the same key lists that the live meter and
 * sampling maps write, so zero and live logs of one kind carry the same keys.
 */
package com.palantir.sls.logging.metric;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.palantir.sls.spec.logging.MetricLogV1;
import com.palantir.tritium.time.UtcTimestamp;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/** Factories of {@link MetricLogV1} logs, one per metric kind. */
public final class MetricLogs {
    public static final String TYPE_V1 = "metric.1";

    /**
     * Must match the keys v1meter writes. A key added there but not here would be missing from
     * zero meter logs.
     */
    private static final String[] METER_KEYS = {"count", "meanRate", "oneMinuteRate", "fiveMinuteRate", "fifteenMinuteRate"};
    /**
     * Must match the keys samplingValues writes, for zero histogram and timer logs.
     */
    private static final String[] SAMPLING_KEYS = {
        "count", "min", "max", "mean", "stdDev", "median", "p75", "p95", "p98", "p99", "p999"
    };

    private MetricLogs() {}

    public static MetricLogV1 v1counter(String name, Counter counter, Map<String, String> tags) {
        // A counter carries only its count, so a one-entry map is enough.
        return v1(name, "counter", Map.of("count", counter.getCount()), tags, UtcTimestamp.now());
    }

    public static MetricLogV1 v1meter(String name, Meter meter, Map<String, String> tags) {
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("count", meter.getCount());
        values.put("meanRate", meter.getMeanRate());
        values.put("oneMinuteRate", meter.getOneMinuteRate());
        values.put("fiveMinuteRate", meter.getFiveMinuteRate());
        values.put("fifteenMinuteRate", meter.getFifteenMinuteRate());
        return v1(name, "meter", values, tags, UtcTimestamp.now());
    }

    public static MetricLogV1 v1histogram(String name, Histogram histogram, Map<String, String> tags) {
        // The count is the histogram's total number of updates. Min through p999 all come from a
        // single snapshot, so these statistics describe the same set of samples.
        return v1(name, "histogram", samplingValues(histogram.getCount(), histogram.getSnapshot()), tags, UtcTimestamp.now());
    }

    /** Dropwizard records timer durations in nanoseconds, and so are the values. */
    public static MetricLogV1 v1timer(String name, Timer timer, Map<String, String> tags) {
        return v1(name, "timer", samplingValues(timer.getCount(), timer.getSnapshot()), tags, UtcTimestamp.now());
    }

    /** An exception from {@link Gauge#getValue()} passes to the caller. */
    public static MetricLogV1 safeV1gauge(String name, Gauge<?> gauge, Map<String, String> tags) {
        Map<String, Object> values = new LinkedHashMap<>();
        // A mutable map is used instead of Map.of, which rejects null values, and a gauge may
        // return null.
        values.put("value", gauge.getValue());
        return v1(name, "gauge", values, tags, UtcTimestamp.now());
    }

    public static MetricLogV1 zeroV1meter(String name, Map<String, String> tags, OffsetDateTime time) {
        // For example, the result has count, meanRate, oneMinuteRate, fiveMinuteRate and
        // fifteenMinuteRate all set to 0, stamped with the given time.
        return v1(name, "meter", zeros(METER_KEYS), tags, time);
    }

    public static MetricLogV1 zeroV1histogram(String name, Map<String, String> tags, OffsetDateTime time) {
        return v1(name, "histogram", zeros(SAMPLING_KEYS), tags, time);
    }

    public static MetricLogV1 zeroV1timer(String name, Map<String, String> tags, OffsetDateTime time) {
        return v1(name, "timer", zeros(SAMPLING_KEYS), tags, time);
    }

    /**
     * For example, if the reservoir holds updates 1, 2 and 3, the map is count 3, min 1, max 3,
     * mean 2.0 and median 2.0, with the percentiles taken from the same snapshot.
     */
    private static Map<String, Object> samplingValues(long count, Snapshot snapshot) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("count", count);
        values.put("min", snapshot.getMin());
        values.put("max", snapshot.getMax());
        values.put("mean", snapshot.getMean());
        values.put("stdDev", snapshot.getStdDev());
        values.put("median", snapshot.getMedian());
        values.put("p75", snapshot.get75thPercentile());
        values.put("p95", snapshot.get95thPercentile());
        values.put("p98", snapshot.get98thPercentile());
        values.put("p99", snapshot.get99thPercentile());
        values.put("p999", snapshot.get999thPercentile());
        return values;
    }

    private static Map<String, Object> zeros(String[] keys) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : keys) {
            values.put(key, 0);
        }
        return values;
    }

    private static MetricLogV1 v1(
            String name, String metricType, Map<String, Object> values, Map<String, String> tags, OffsetDateTime time) {
        // Every log built in this class passes through here, so all of them carry TYPE_V1 as their
        // type.
        return MetricLogV1.builder()
                .type(TYPE_V1)
                .time(time)
                .metricName(name)
                .metricType(metricType)
                .values(values)
                .tags(tags)
                .build();
    }
}

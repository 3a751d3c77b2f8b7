/*
 * Records the size of each persisted log entry for one log type, feeding it to a length histogram
 * and a bytes meter. For log types starting with "audit" it also marks one of seven size-range
 * meters. The constructor fetches every metric once from Log4jLoggingMetrics, so update only
 * touches prebuilt metrics and does no lookups.
 */
package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;

import javax.annotation.Nullable;

public final class LogSizeMetrics {

    /**
     * 1,048,576 as a long, so products such as 100 * ONE_MB are computed in long arithmetic.
     */
    private static final long ONE_MB = 1024 * 1024L;

    private final Histogram lengthHistogram;
    /**
     * Non-null only for audit log types; update checks for null before use.
     */
    @Nullable
    private final BucketMetrics bucketMetrics;

    private final Meter bytesMeter;

    public LogSizeMetrics(Log4jLoggingMetrics metrics, String logType) {
        this.lengthHistogram = metrics.slsLength(logType);
        this.bytesMeter = metrics.slsBytesWritten(logType);
        // The prefix test is case sensitive, so "Audit" or "service" get no bucket meters.
        this.bucketMetrics = logType.startsWith("audit") ? new BucketMetrics(metrics, logType) : null;
    }

    /**
     * The histogram records one sample per call, while bytesMeter.mark(size) advances the meter by
     * size rather than by one, so its rate tracks bytes written.
     */
    public void update(long size) {
        lengthHistogram.update(size);
        bytesMeter.mark(size);
        if (bucketMetrics != null) {
            bucketMetrics.update(size);
        }
    }

    /**
     * Holds one meter per size range; each update marks exactly one of them.
     */
    private static final class BucketMetrics {
        private final Meter meterLessThan10mb;
        private final Meter meter10mbTo20mb;
        private final Meter meter20mbTo30mb;
        private final Meter meter30mbTo40mb;
        private final Meter meter40mbTo50mb;
        private final Meter meter50mbTo100mb;
        private final Meter meterGreaterThan100mb;


        BucketMetrics(Log4jLoggingMetrics metrics, String logType) {
            this.meterLessThan10mb = bucketMeter(
                    metrics, logType, Log4jLoggingMetrics.SlsLengthBucketed_Bucket.LESS_THAN_10MB);
            this.meter10mbTo20mb = bucketMeter(
                    metrics, logType, Log4jLoggingMetrics.SlsLengthBucketed_Bucket._10MB_TO_20MB);
            this.meter20mbTo30mb =
                    bucketMeter(metrics, logType, Log4jLoggingMetrics.SlsLengthBucketed_Bucket._20MB_TO_30MB);
            this.meter30mbTo40mb =
                    bucketMeter(metrics, logType, Log4jLoggingMetrics.SlsLengthBucketed_Bucket._30MB_TO_40MB);
            this.meter40mbTo50mb =
                    bucketMeter(metrics, logType, Log4jLoggingMetrics.SlsLengthBucketed_Bucket._40MB_TO_50MB);
            this.meter50mbTo100mb =
                    bucketMeter(metrics, logType, Log4jLoggingMetrics.SlsLengthBucketed_Bucket._50MB_TO_100MB);
            this.meterGreaterThan100mb =
                    bucketMeter(metrics, logType, Log4jLoggingMetrics.SlsLengthBucketed_Bucket.GREATER_THAN_100MB);
        }

        void update(long size) {
            this.getBucketMeter(size).mark();
        }

        /**
         * Upper bounds are checked in ascending order and each is exclusive, so the first match
         * wins. Example: 15 MB is 15,728,640, which is not below 10,485,760 but is below
         * 20,971,520, so it lands in the 10 to 20 MB meter. Exactly 100 MB goes to the
         * greater-than-100 MB meter, and a negative size lands in the lowest meter.
         */
        private Meter getBucketMeter(long size) {
            if (size < 10 * ONE_MB) {
                return meterLessThan10mb;
            }
            if (size < 20 * ONE_MB) {
                return meter10mbTo20mb;
            }
            if (size < 30 * ONE_MB) {
                return meter20mbTo30mb;
            }
            if (size < 40 * ONE_MB) {
                return meter30mbTo40mb;
            }
            if (size < 50 * ONE_MB) {
                return meter40mbTo50mb;
            }
            if (size < 100 * ONE_MB) {
                return meter50mbTo100mb;
            }
            return meterGreaterThan100mb;
        }

        /**
         * Builds a meter tagged with both the log type and the bucket, so each type gets its own
         * set of seven meters.
         */
        private static Meter bucketMeter(
                Log4jLoggingMetrics metrics, String logType, Log4jLoggingMetrics.SlsLengthBucketed_Bucket bucket) {
            return metrics.slsLengthBucketed().type(logType).bucket(bucket).build();
        }
    }
}

package com.palantir.sls.logging.metric;

import com.google.common.util.concurrent.ListenableFuture;

/** A reporter that samples metrics into metric logs. */
interface MetricLogReporter {
    /**
     * Begins regular sampling in the background.
     */
    void start();

    /**
     * Samples everything once. The future completes when all samples finish.
     */
    ListenableFuture<Void> sampleAllMetrics();
}

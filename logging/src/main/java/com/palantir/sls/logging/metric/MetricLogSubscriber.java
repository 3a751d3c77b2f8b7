package com.palantir.sls.logging.metric;

import com.palantir.sls.spec.logging.MetricLogV1;

import java.util.function.Consumer;

/**
 * Basic {@link MetricLogV1} sink. This mechanism does not support subscriber-specific logging
 * attributes set by {@link MetricLogger#metric(com.palantir.sls.logging.Entity, MetricLogV1)}, see also {@link
 * WrappedMetricLogSubscriber}.
 */
public interface MetricLogSubscriber extends Consumer<MetricLogV1> {}

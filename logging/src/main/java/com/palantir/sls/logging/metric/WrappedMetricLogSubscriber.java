package com.palantir.sls.logging.metric;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.spec.logging.MetricLogV1;

/**
 * A subscriber that is presented with unwrapped sls entities and metric logs.
 */
@FunctionalInterface
public interface WrappedMetricLogSubscriber {
    /**
     * entity and metric are unwrapped values, passed separately.
     */
    void accept(Entity entity, MetricLogV1 metric);
}

package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.metric.WrappedMetricLogSubscriber;
import com.palantir.sls.spec.logging.MetricLogV1;

import org.apache.logging.log4j.Logger;

/**
 * An {@link WrappedMetricLogSubscriber} which writes {@link MetricLogV1} entries wrapped with their
 * {@link Entity} to the given logger.
 */
final class Log4jWrappedMetricLogSubscriber implements WrappedMetricLogSubscriber {
    private final Logger logger;

    Log4jWrappedMetricLogSubscriber(Logger logger) {
        this.logger = Preconditions.checkNotNull(logger, "logger");
    }

    @Override
    public void accept(Entity entity, MetricLogV1 metricLog) {
        // The level check skips building the JSON message when info output is disabled.
        if (logger.isInfoEnabled()) {
            logger.info(new JsonMessage(entity, metricLog));
        }
    }
}

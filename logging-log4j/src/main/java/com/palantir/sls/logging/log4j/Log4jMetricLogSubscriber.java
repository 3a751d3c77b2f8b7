/*
 * Passes each metric log to a Log4j logger at info level, wrapped in a JsonMessage.
 */
package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.metric.MetricLogSubscriber;
import com.palantir.sls.spec.logging.MetricLogV1;

import org.apache.logging.log4j.Logger;

/** SLS Log4j subscriber for metric logs. */
final class Log4jMetricLogSubscriber implements MetricLogSubscriber {

    private final Logger logger;

    Log4jMetricLogSubscriber(Logger logger) {
        // Rejects a null logger at construction, so accept never has to check it.
        this.logger = Preconditions.checkNotNull(logger, "logger");
    }

    @Override
    public void accept(MetricLogV1 metricLog) {
        // Skips building the JsonMessage when info is disabled.
        if (logger.isInfoEnabled()) {
            logger.info(new JsonMessage(metricLog));
        }
    }
}

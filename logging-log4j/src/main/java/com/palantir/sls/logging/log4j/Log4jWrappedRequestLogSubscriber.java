package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.request.WrappedRequestLogSubscriber;
import com.palantir.sls.spec.logging.RequestLogV2;

import org.apache.logging.log4j.Logger;

/**
 * An {@link WrappedRequestLogSubscriber} which writes {@link RequestLogV2} entries wrapped with their
 * {@link Entity} to the given logger.
 */
final class Log4jWrappedRequestLogSubscriber implements WrappedRequestLogSubscriber {
    private final Logger logger;

    Log4jWrappedRequestLogSubscriber(Logger logger) {
        this.logger = Preconditions.checkNotNull(logger, "logger");
    }

    @Override
    public void accept(Entity entity, RequestLogV2 requestLog) {
        // The level check skips building the JSON message when info output is disabled.
        if (logger.isInfoEnabled()) {
            logger.info(new JsonMessage(entity, requestLog));
        }
    }
}

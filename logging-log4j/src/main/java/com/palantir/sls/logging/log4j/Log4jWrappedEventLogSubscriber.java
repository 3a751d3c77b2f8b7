package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.event.WrappedEventLogSubscriber;
import com.palantir.sls.spec.logging.EventLogV2;

import org.apache.logging.log4j.Logger;

/**
 * An {@link WrappedEventLogSubscriber} which writes {@link EventLogV2} entries wrapped with their
 * {@link Entity} to the given logger.
 */
final class Log4jWrappedEventLogSubscriber implements WrappedEventLogSubscriber {
    private final Logger logger;

    Log4jWrappedEventLogSubscriber(Logger logger) {
        this.logger = Preconditions.checkNotNull(logger, "logger");
    }

    @Override
    public void accept(Entity entity, EventLogV2 eventLog) {
        // The level check skips building the JSON message when info output is disabled.
        if (logger.isInfoEnabled()) {
            logger.info(new JsonMessage(entity, eventLog));
        }
    }
}

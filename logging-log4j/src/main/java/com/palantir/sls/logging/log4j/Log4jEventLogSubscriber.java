/*
 * Writes each event log as a JSON message at INFO level through the given Log4j logger, building
 * the message only when INFO is enabled; a null logger fails at construction.
 */
package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.event.EventLogSubscriber;
import com.palantir.sls.spec.logging.EventLogV2;

import org.apache.logging.log4j.Logger;

final class Log4jEventLogSubscriber implements EventLogSubscriber {
    private final Logger logger;

    Log4jEventLogSubscriber(Logger logger) {
        this.logger = Preconditions.checkNotNull(logger, "logger");
    }

    @Override
    public void accept(EventLogV2 eventLog) {
        if (logger.isInfoEnabled()) {
            logger.info(new JsonMessage(eventLog));
        }
    }
}

/*
 * Writes each diagnostic log as a JSON message at ERROR level through the Log4j logger passed to
 * the constructor, building the message only when ERROR is enabled for that logger.
 */
package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.diagnostic.DiagnosticLogSubscriber;
import com.palantir.sls.spec.logging.DiagnosticLogV1;

import org.apache.logging.log4j.Logger;

final class Log4jDiagnosticLogSubscriber implements DiagnosticLogSubscriber {
    private final Logger logger;

    Log4jDiagnosticLogSubscriber(Logger logger) {
        this.logger = Preconditions.checkNotNull(logger, "Logger must not be null.");
    }

    @Override
    public void accept(DiagnosticLogV1 diagnosticLog) {
        if (logger.isErrorEnabled()) {
            logger.error(new JsonMessage(diagnosticLog));
        }
    }
}

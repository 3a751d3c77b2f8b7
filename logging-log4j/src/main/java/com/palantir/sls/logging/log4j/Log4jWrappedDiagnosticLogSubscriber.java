package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.diagnostic.WrappedDiagnosticLogSubscriber;
import com.palantir.sls.spec.logging.DiagnosticLogV1;

import org.apache.logging.log4j.Logger;

/**
 * An {@link WrappedDiagnosticLogSubscriber} which writes {@link DiagnosticLogV1} entries wrapped with their
 * {@link Entity} to the given logger.
 */
final class Log4jWrappedDiagnosticLogSubscriber implements WrappedDiagnosticLogSubscriber {
    private final Logger logger;

    Log4jWrappedDiagnosticLogSubscriber(Logger logger) {
        this.logger = Preconditions.checkNotNull(logger, "Logger must not be null.");
    }

    @Override
    public void accept(Entity entity, DiagnosticLogV1 diagnosticLog) {
        // The level check skips building the JSON message when error output is disabled.
        if (logger.isErrorEnabled()) {
            logger.error(new JsonMessage(entity, diagnosticLog));
        }
    }
}

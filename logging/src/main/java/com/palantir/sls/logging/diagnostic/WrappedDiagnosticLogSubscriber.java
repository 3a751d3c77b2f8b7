package com.palantir.sls.logging.diagnostic;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.spec.logging.DiagnosticLogV1;

/**
 * Diagnostic subscriber that also gets the entity that submitted each log; the log arrives after
 * redaction.
 */
@FunctionalInterface
public interface WrappedDiagnosticLogSubscriber {
    /**
     * Accepts a completed {@link DiagnosticLogV1} entry which was emitted by the wrapped {@link Entity}.
     *
     * @param submittedBy the entity that submitted this diagnostic log
     * @param diagnosticLog the constructed diagnostic log object
     */
    void accept(Entity submittedBy, DiagnosticLogV1 diagnosticLog);
}

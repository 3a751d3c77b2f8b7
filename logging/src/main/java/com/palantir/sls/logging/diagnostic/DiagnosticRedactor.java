/*
 * Turns a diagnostic log into a redacted one. apply delegates to redact, so a redactor works
 * anywhere a UnaryOperator is expected.
 */
package com.palantir.sls.logging.diagnostic;

import com.palantir.sls.spec.logging.DiagnosticLogV1;

import java.util.function.UnaryOperator;

public interface DiagnosticRedactor extends UnaryOperator<DiagnosticLogV1> {

    DiagnosticLogV1 redact(DiagnosticLogV1 diagnosticLogV1);

    @Override
    default DiagnosticLogV1 apply(DiagnosticLogV1 diagnosticLogV1) {
        return redact(diagnosticLogV1);
    }
}

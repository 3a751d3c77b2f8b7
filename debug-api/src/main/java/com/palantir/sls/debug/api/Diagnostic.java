/*
 * Describes a diagnostic by its type, the content type of its output, whether that output may be
 * logged, and the task that writes it; builder() requires these in that fixed order.
 */
package com.palantir.sls.debug.api;

import org.immutables.value.Value;

@Value.Immutable
public interface Diagnostic {
    DiagnosticType diagnosticType();

    String contentType();

    boolean isSafeForLogging();

    DiagnosticTask diagnosticTask();

    @Deprecated
    static ImmutableDiagnostic.DiagnosticTypeBuildStage builder() {
        return ImmutableDiagnostic.builder();
    }
}

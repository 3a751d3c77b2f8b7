/*
 * Interface to store diagnostics, look one up by its DiagnosticType, and list all of them.
 */
package com.palantir.sls.debug.api;

import java.util.List;
import java.util.Optional;

public interface DiagnosticRegistry {
    Optional<Diagnostic> get(DiagnosticType type);

    void register(Diagnostic diagnostic);

    Diagnostic registerIfAbsent(Diagnostic diagnostic);

    List<Diagnostic> diagnostics();
}

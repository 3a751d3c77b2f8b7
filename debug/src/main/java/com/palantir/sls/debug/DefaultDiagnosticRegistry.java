/*
 * Keeps at most one Diagnostic per DiagnosticType in a concurrent map, keyed by the type each
 * diagnostic reports, so lookups, registration and listing can run from several threads without
 * outside locking.
 */
package com.palantir.sls.debug;

import com.google.common.collect.ImmutableList;
import com.palantir.logsafe.Preconditions;
import com.palantir.sls.debug.api.Diagnostic;
import com.palantir.sls.debug.api.DiagnosticRegistry;
import com.palantir.sls.debug.api.DiagnosticType;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class DefaultDiagnosticRegistry implements DiagnosticRegistry {
    private final ConcurrentMap<DiagnosticType, Diagnostic> diagnostics = new ConcurrentHashMap<>();

    @Override
    public Optional<Diagnostic> get(DiagnosticType type) {
        return Optional.ofNullable(diagnostics.get(type));
    }

    @Override
    public void register(Diagnostic diagnostic) {
        // A null diagnostic fails here before the map is touched; a later registration for the
        // same type replaces the earlier one.
        DiagnosticType type = Preconditions.checkNotNull(diagnostic, "Diagnostic is required").diagnosticType();
        diagnostics.put(type, diagnostic);
    }

    @Override
    public Diagnostic registerIfAbsent(Diagnostic diagnostic) {
        DiagnosticType type = Preconditions.checkNotNull(diagnostic, "Diagnostic is required").diagnosticType();
        Diagnostic mapResult = diagnostics.putIfAbsent(type, diagnostic);
        // putIfAbsent yields the existing entry or null, so callers always receive whichever
        // diagnostic holds the slot.
        return mapResult == null ? diagnostic : mapResult;
    }

    @Override
    public List<Diagnostic> diagnostics() {
        // Returns a snapshot in map iteration order, not registration order.
        return ImmutableList.copyOf(diagnostics.values());
    }

    @Override
    public String toString() {
        return "DefaultDiagnosticRegistry{" + "diagnostics=" + diagnostics + '}';
    }
}

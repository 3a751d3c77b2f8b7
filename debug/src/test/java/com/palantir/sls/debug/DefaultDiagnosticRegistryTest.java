/*
 * Checks the registry's per-type rules: registerIfAbsent keeps and returns whichever diagnostic
 * came first, register overwrites, lookup matches types by value, and diagnostics() returns a copy
 * that later registrations leave unchanged.
 */
package com.palantir.sls.debug;

import static org.assertj.core.api.Assertions.assertThat;

import com.palantir.sls.debug.api.Diagnostic;
import com.palantir.sls.debug.api.DiagnosticType;
import org.junit.jupiter.api.Test;

class DefaultDiagnosticRegistryTest {
    private static final DiagnosticType TYPE = DiagnosticType.of("threads.v1");

    @SuppressWarnings("deprecation")
    private static Diagnostic diagnostic(DiagnosticType type, String contentType) {
        return Diagnostic.builder()
                .diagnosticType(type)
                .contentType(contentType)
                .safeForLogging(true)
                .diagnosticTask(output -> {})
                .build();
    }

    @Test
    void registerReplacesRegisterIfAbsentKeepsTheFirstAndDiagnosticsIsASnapshot() {
        DefaultDiagnosticRegistry registry = new DefaultDiagnosticRegistry();
        Diagnostic first = diagnostic(TYPE, "application/json");
        Diagnostic second = diagnostic(TYPE, "text/plain");

        // Both diagnostics share a type, so the second call returns the stored first rather than
        // its own argument; a newly built DiagnosticType with the same name still finds it.
        assertThat(registry.registerIfAbsent(first)).isSameAs(first);
        assertThat(registry.registerIfAbsent(second)).isSameAs(first);
        assertThat(registry.get(DiagnosticType.of("threads.v1"))).containsSame(first);

        registry.register(second);
        assertThat(registry.get(TYPE)).containsSame(second);

        // The snapshot taken before heap.v1 was added keeps its single entry while a new call sees
        // two; an unregistered name gives an empty Optional.
        var snapshot = registry.diagnostics();
        registry.register(diagnostic(DiagnosticType.of("heap.v1"), "text/plain"));
        assertThat(snapshot).containsExactly(second);
        assertThat(registry.diagnostics()).hasSize(2);
        assertThat(registry.get(DiagnosticType.of("missing"))).isEmpty();
    }
}

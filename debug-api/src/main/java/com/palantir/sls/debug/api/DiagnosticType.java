package com.palantir.sls.debug.api;

import com.palantir.logsafe.Preconditions;

/**
 * The name of a diagnostic, which is also the {@code {diagnosticType}} path segment that asks for it.
 */
public final class DiagnosticType {

    private final String value;

    private DiagnosticType(String value) {
        this.value = Preconditions.checkNotNull(value, "A value is required");
    }

    public static DiagnosticType of(String value) {
        return new DiagnosticType(value);
    }

    @Override
    public boolean equals(Object other) {
        // Matching is exact and case-sensitive, so "Threads.v1" and "threads.v1" are different
        // types.
        return this == other || (other instanceof DiagnosticType && value.equals(((DiagnosticType) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Returns the raw value, which is what log arguments and error arguments show.
        return value;
    }
}

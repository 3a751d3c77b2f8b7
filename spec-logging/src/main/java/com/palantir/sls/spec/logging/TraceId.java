/*
 * Wraps a non-null string in its own trace-identifier type. Jackson reads it from a bare JSON
 * string through of and writes it back as that string through toString.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;

import javax.annotation.Nullable;

/**
 * A TraceId, written to JSON as a plain string.
 */
public final class TraceId {
    private final String value;

    private TraceId(String value) {
        // Null is rejected here, so value is always set and equals and hashCode can use it
        // directly.
        this.value = Preconditions.checkNotNull(value, "value cannot be null");
    }

    @JsonCreator
    public static TraceId of(String value) {
        return new TraceId(value);
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof TraceId && value.equals(((TraceId) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

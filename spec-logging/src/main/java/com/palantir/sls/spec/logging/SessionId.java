/*
 * Wraps a non-null string in its own session-identifier type. Jackson reads it from a bare JSON
 * string through of and writes it back through toString. Equality and hashing depend on the
 * wrapped string alone.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;

import javax.annotation.Nullable;

/**
 * A SessionId, written to JSON as a plain string.
 */
public final class SessionId {
    private final String value;

    private SessionId(String value) {
        // Fails at once on null, so equals and hashCode never meet a null value.
        this.value = Preconditions.checkNotNull(value, "value cannot be null");
    }

    @JsonCreator
    public static SessionId of(String value) {
        return new SessionId(value);
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof SessionId && value.equals(((SessionId) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

/*
 * Wraps a non-null string in its own user-identifier type. Jackson builds it from a bare JSON
 * string with of and serializes it back to that string through toString.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;

import javax.annotation.Nullable;

/**
 * A UserId, written to JSON as a plain string.
 */
public final class UserId {
    private final String value;

    private UserId(String value) {
        this.value = Preconditions.checkNotNull(value, "value cannot be null");
    }

    @JsonCreator
    public static UserId of(String value) {
        return new UserId(value);
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Compares the wrapped text only within UserId; an object of any other class, even one
        // holding the same string, is unequal.
        return this == other || (other instanceof UserId && value.equals(((UserId) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

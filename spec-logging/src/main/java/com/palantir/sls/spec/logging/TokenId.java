/*
 * Wraps a non-null string in its own token-identifier type. Jackson builds it from a bare JSON
 * string with of and writes it back with toString.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;

import javax.annotation.Nullable;

/**
 * A TokenId, written to JSON as a plain string.
 */
public final class TokenId {
    private final String value;

    private TokenId(String value) {
        this.value = Preconditions.checkNotNull(value, "value cannot be null");
    }

    @JsonCreator
    public static TokenId of(String value) {
        return new TokenId(value);
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Equal only to another TokenId with the same text; a plain String or another id type
        // holding that text fails the instanceof test.
        return this == other || (other instanceof TokenId && value.equals(((TokenId) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

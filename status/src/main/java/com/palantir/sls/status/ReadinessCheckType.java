/*
 * Holds a non-null string as a value: of creates it, toString returns it unchanged, and equality
 * and hash code follow the string alone, so instances made from the same text work as the same map
 * key.
 */
package com.palantir.sls.status;

import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;

import javax.annotation.Nullable;

/**
 * The type of a readiness check, written to JSON as a plain string.
 */
public final class ReadinessCheckType {
    private final String value;

    private ReadinessCheckType(String value) {
        this.value = Preconditions.checkNotNull(value, "value cannot be null");
    }

    /**
     * Any non-null string is accepted, with no format check; null fails in the constructor.
     */
    public static ReadinessCheckType of(String value) {
        return new ReadinessCheckType(value);
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof ReadinessCheckType && value.equals(((ReadinessCheckType) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

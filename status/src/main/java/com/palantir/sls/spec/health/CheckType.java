/*
 * A non-null string wrapper used to name health checks. The delegating creator reads it from a
 * bare JSON string and @JsonValue writes it back the same way. Equality and hash depend on the
 * string alone, so two instances with the same text work as the same map key.
 */
package com.palantir.sls.spec.health;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;

import javax.annotation.Nullable;

/**
 * The type of a health check, such as {@code SERVICE_DEPENDENCY}, written to JSON as a plain string.
 */
public final class CheckType {
    private final String value;

    private CheckType(String value) {
        this.value = Preconditions.checkNotNull(value, "value cannot be null");
    }

    /**
     * DELEGATING mode makes Jackson pass the whole JSON value, a string, to this method instead of
     * looking for named properties.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static CheckType of(String value) {
        return new CheckType(value);
    }

    @JsonValue
    public String get() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof CheckType && value.equals(((CheckType) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

/*
 * Wraps one non-null string as a typed id. Jackson reads it from a bare JSON string through of and
 * writes it back through toString, and two ids are equal, with equal hashes, exactly when their
 * strings are equal.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;

import javax.annotation.Nullable;

/**
 * An OrganizationId, written to JSON as a plain string.
 */
public final class OrganizationId {
    private final String value;

    private OrganizationId(String value) {
        this.value = Preconditions.checkNotNull(value, "value cannot be null");
    }

    @JsonCreator
    public static OrganizationId of(String value) {
        return new OrganizationId(value);
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof OrganizationId && value.equals(((OrganizationId) other).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

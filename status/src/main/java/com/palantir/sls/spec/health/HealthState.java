/*
 * A string-backed open enum of health states. valueOf returns the shared constant for each of the
 * seven known names and, for any other name, a new instance classified as Value.UNKNOWN that keeps
 * the raw name. JSON writes the name through toString. Equality and hash use only the name, while
 * get() gives a Value for switching.
 */
package com.palantir.sls.spec.health;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;

import javax.annotation.Nullable;

/**
 * The state of a health check. A state this version does not know is kept by its name and reads as
 * {@link Value#UNKNOWN}.
 */
public final class HealthState {
    public static final HealthState HEALTHY = new HealthState(Value.HEALTHY, "HEALTHY");
    public static final HealthState DEFERRING = new HealthState(Value.DEFERRING, "DEFERRING");
    public static final HealthState SUSPENDED = new HealthState(Value.SUSPENDED, "SUSPENDED");
    public static final HealthState REPAIRING = new HealthState(Value.REPAIRING, "REPAIRING");
    public static final HealthState WARNING = new HealthState(Value.WARNING, "WARNING");
    public static final HealthState ERROR = new HealthState(Value.ERROR, "ERROR");
    public static final HealthState TERMINAL = new HealthState(Value.TERMINAL, "TERMINAL");

    private final Value value;
    /**
     * The name is the identity of the state and its JSON form; value only classifies it.
     */
    private final String string;

    private HealthState(Value value, String string) {
        this.value = value;
        this.string = string;
    }

    public Value get() {
        return value;
    }

    @Override
    @JsonValue
    public String toString() {
        return string;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Two unknown states read from the same name are distinct objects, but they compare equal
        // because the names match.
        return this == other || (other instanceof HealthState && string.equals(((HealthState) other).string));
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @JsonCreator
    public static HealthState valueOf(String value) {
        Preconditions.checkNotNull(value, "value cannot be null");
        switch (value) {
            case "HEALTHY":
                return HEALTHY;
            case "DEFERRING":
                return DEFERRING;
            case "SUSPENDED":
                return SUSPENDED;
            case "REPAIRING":
                return REPAIRING;
            case "WARNING":
                return WARNING;
            case "ERROR":
                return ERROR;
            case "TERMINAL":
                return TERMINAL;
            default:
                // Matching is case sensitive: valueOf("healthy") gives a state whose get() is
                // UNKNOWN and whose toString is "healthy".
                return new HealthState(Value.UNKNOWN, value);
        }
    }

    public enum Value {
        HEALTHY,
        DEFERRING,
        SUSPENDED,
        REPAIRING,
        WARNING,
        ERROR,
        TERMINAL,
        /**
         * No constant carries UNKNOWN; it comes only from the default branch of valueOf.
         */
        UNKNOWN
    }
}

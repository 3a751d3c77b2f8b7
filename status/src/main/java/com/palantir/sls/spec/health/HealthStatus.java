/*
 * An immutable set of health check results, keyed by CheckType, created only through a single-use
 * Builder that Jackson also uses to read JSON. Map keys are read through CheckType's string
 * creator. Equality compares the maps, and the hash is cached after the first call, with equals
 * using it to skip comparing maps whose cached hashes differ.
 */
package com.palantir.sls.spec.health;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.logsafe.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The results of a service's health checks, keyed by their type.
 */
@JsonDeserialize(builder = HealthStatus.Builder.class)
public final class HealthStatus {
    private final Map<CheckType, HealthCheckResult> checks;

    /**
     * Zero means not yet computed, so a hash equal to zero is recomputed on every call.
     */
    private int memoizedHashCode;

    private HealthStatus(Map<CheckType, HealthCheckResult> checks) {
        // Wraps the builder's private copy. The builder refuses setters after build, so the map
        // does not change through it.
        this.checks = Collections.unmodifiableMap(checks);
    }

    @JsonProperty("checks")
    public Map<CheckType, HealthCheckResult> getChecks() {
        return checks;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof HealthStatus && equalTo((HealthStatus) other));
    }

    private boolean equalTo(HealthStatus other) {
        // Unequal is decided early only when both hashes are cached and differ. Otherwise the maps
        // are compared entry by entry.
        if (memoizedHashCode != 0 && other.memoizedHashCode != 0 && memoizedHashCode != other.memoizedHashCode) {
            return false;
        }
        return this.checks.equals(other.checks);
    }

    @Override
    public int hashCode() {
        int result = memoizedHashCode;
        if (result == 0) {
            int hash = 1;
            hash = 31 * hash + checks.hashCode();
            result = hash;
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "HealthStatus{checks: " + checks + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        /**
         * Defaults to empty, so JSON with no "checks" key, or a null one, builds a status with no
         * checks.
         */
        private Map<CheckType, HealthCheckResult> checks = new LinkedHashMap<>();

        boolean _buildInvoked;

        private Builder() {}

        @JsonSetter(value = "checks", nulls = Nulls.SKIP)
        public Builder checks(@Nonnull Map<CheckType, HealthCheckResult> checks) {
            checkNotBuilt();
            // Copies into a LinkedHashMap, keeping the caller's key order in the output. A second
            // call replaces the earlier map rather than merging with it.
            this.checks = new LinkedHashMap<CheckType, HealthCheckResult>(Preconditions.checkNotNull(checks, "checks cannot be null"));
            return this;
        }

        @CheckReturnValue
        public HealthStatus build() {
            checkNotBuilt();
            // The flag is set before the constructor runs, so any later build or setter call
            // throws IllegalStateException.
            _buildInvoked = true;
            return new HealthStatus(checks);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

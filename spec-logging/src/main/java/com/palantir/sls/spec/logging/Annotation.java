/*
 * Holds an immutable annotation made of a timestamp, a string value and an endpoint, and maps it
 * to and from JSON through Jackson. Instances are made only through the single-use Builder, which
 * Jackson also uses for deserialization. Its setters reject null, and build() hands the fields to
 * the private constructor, which checks that all three were set. equals compares all three fields,
 * while hashCode combines them and caches the result for later calls and for a fast mismatch check
 * in equalTo.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Jackson builds instances through Builder, so JSON input gets the same null checks and
 * required-field check as code that calls the builder directly.
 */
@JsonDeserialize(builder = Annotation.Builder.class)
public final class Annotation {
    private final SafeLong timestamp;

    private final String value;

    private final Endpoint endpoint;

    /**
     * Zero means not yet computed; a computed hash that is itself zero is simply recomputed on
     * each call.
     */
    private int memoizedHashCode;

    private Annotation(SafeLong timestamp, String value, Endpoint endpoint) {
        // Validation runs before any assignment, so an Annotation with a null field cannot be
        // constructed.
        validateFields(timestamp, value, endpoint);
        this.timestamp = timestamp;
        this.value = value;
        this.endpoint = endpoint;
    }

    @JsonProperty("timestamp")
    public SafeLong getTimestamp() {
        return timestamp;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @JsonProperty("endpoint")
    public Endpoint getEndpoint() {
        return endpoint;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other
                || (other instanceof Annotation && equalTo((Annotation) other));
    }

    private boolean equalTo(Annotation other) {
        // Two cached, differing hashes prove the objects differ, so the field comparison is
        // skipped; a zero on either side means not cached and gives no information.
        if (memoizedHashCode != 0 && other.memoizedHashCode != 0 && memoizedHashCode != other.memoizedHashCode) {
            return false;
        }
        return timestamp.equals(other.timestamp)
                && value.equals(other.value)
                && endpoint.equals(other.endpoint);
    }

    @Override
    public int hashCode() {
        int result = memoizedHashCode;
        if (result == 0) {
            int hash = 1;
            // Starts at 1 and folds each field in as 31 * hash + fieldHash with wrapping int
            // overflow, so field order changes the result.
            hash = 31 * hash + timestamp.hashCode();
            hash = 31 * hash + value.hashCode();
            hash = 31 * hash + endpoint.hashCode();
            result = hash;
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Annotation{timestamp: " + timestamp + ", value: " + value + ", endpoint: " + endpoint + "}";
    }

    /**
     * Going through the builder means a null argument fails in that setter's null check before
     * validateFields runs.
     */
    public static Annotation of(SafeLong timestamp, String value, Endpoint endpoint) {
        return builder()
                .timestamp(timestamp)
                .value(value)
                .endpoint(endpoint)
                .build();
    }

    private static void validateFields(SafeLong timestamp, String value, Endpoint endpoint) {
        // Stays null until a field is missing, so the usual case allocates no list; all missing
        // names are gathered before one exception is thrown.
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, timestamp, "timestamp");
        missingFields = addFieldIfMissing(missingFields, value, "value");
        missingFields = addFieldIfMissing(missingFields, endpoint, "endpoint");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    private static List<String> addFieldIfMissing(List<String> prev, Object value, String fieldName) {
        List<String> missingFields = prev;
        if (value == null) {
            if (missingFields == null) {
                // Capacity 3 matches the number of fields, the most that can be missing.
                missingFields = new ArrayList<>(3);
            }
            missingFields.add(fieldName);
        }
        return missingFields;
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private SafeLong timestamp;

        private String value;

        private Endpoint endpoint;

        boolean _buildInvoked;

        private Builder() {}

        /**
         * Copies through the setters so the built-state and null checks apply to each field.
         */
        public Builder from(Annotation other) {
            checkNotBuilt();
            timestamp(other.getTimestamp());
            value(other.getValue());
            endpoint(other.getEndpoint());
            return this;
        }

        @JsonSetter("timestamp")
        public Builder timestamp(@Nonnull SafeLong timestamp) {
            checkNotBuilt();
            this.timestamp = Preconditions.checkNotNull(timestamp, "timestamp cannot be null");
            return this;
        }

        @JsonSetter("value")
        public Builder value(@Nonnull String value) {
            checkNotBuilt();
            this.value = Preconditions.checkNotNull(value, "value cannot be null");
            return this;
        }

        @JsonSetter("endpoint")
        public Builder endpoint(@Nonnull Endpoint endpoint) {
            checkNotBuilt();
            this.endpoint = Preconditions.checkNotNull(endpoint, "endpoint cannot be null");
            return this;
        }

        @CheckReturnValue
        public Annotation build() {
            checkNotBuilt();
            // The flag is set before construction, so even if the constructor throws for a missing
            // field this builder cannot be reused; every later setter or build() call fails
            // checkState.
            _buildInvoked = true;
            return new Annotation(timestamp, value, endpoint);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

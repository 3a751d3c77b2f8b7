/*
 * An immutable result of one health check, created only through its single-use Builder, which
 * Jackson also uses to read JSON. Setters reject nulls at once, and the required fields, type and
 * state, are checked together in the constructor when build runs. Equality compares all four
 * fields. The hash code is computed lazily and cached, and equals uses it to rule out unequal
 * pairs early.
 */
package com.palantir.sls.spec.health;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The result of one health check, by its type. An empty message is left out of the JSON output.
 */
@JsonDeserialize(builder = HealthCheckResult.Builder.class)
public final class HealthCheckResult {
    private final CheckType type;

    private final HealthState state;

    private final Optional<String> message;

    private final Map<String, Object> params;

    /**
     * Zero means the hash has not been computed yet. A hash that actually comes out as zero is
     * recomputed on each call.
     */
    private int memoizedHashCode;

    private HealthCheckResult(CheckType type, HealthState state, Optional<String> message, Map<String, Object> params) {
        validateFields(type, state);
        this.type = type;
        this.state = state;
        this.message = message;
        // The wrapped map is the builder's own copy. Since the builder refuses setters after
        // build, nothing changes the map through it.
        this.params = Collections.unmodifiableMap(params);
    }

    @JsonProperty("type")
    public CheckType getType() {
        return type;
    }

    @JsonProperty("state")
    public HealthState getState() {
        return state;
    }

    @JsonProperty("message")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getMessage() {
        return message;
    }

    @JsonProperty("params")
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof HealthCheckResult && equalTo((HealthCheckResult) other));
    }

    private boolean equalTo(HealthCheckResult other) {
        // This shortcut applies only when both cached hashes exist and differ. Matching or
        // uncomputed hashes fall through to the full field comparison.
        if (memoizedHashCode != 0 && other.memoizedHashCode != 0 && memoizedHashCode != other.memoizedHashCode) {
            return false;
        }
        return this.type.equals(other.type)
                && this.state.equals(other.state)
                && this.message.equals(other.message)
                && this.params.equals(other.params);
    }

    @Override
    public int hashCode() {
        int result = memoizedHashCode;
        if (result == 0) {
            int hash = 1;
            hash = 31 * hash + type.hashCode();
            hash = 31 * hash + state.hashCode();
            hash = 31 * hash + message.hashCode();
            hash = 31 * hash + params.hashCode();
            result = hash;
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "HealthCheckResult{type: " + type + ", state: " + state + ", message: " + message + ", params: " + params + "}";
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(CheckType type, HealthState state) {
        // The list stays null until a field is missing, so a valid result allocates nothing here.
        List<String> missingFields = null;
        // Fields are checked in declaration order, so if both are unset the exception lists
        // ["type", "state"].
        missingFields = addFieldIfMissing(missingFields, type, "type");
        missingFields = addFieldIfMissing(missingFields, state, "state");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    private static List<String> addFieldIfMissing(List<String> prev, Object value, String fieldName) {
        List<String> missingFields = prev;
        if (value == null) {
            if (missingFields == null) {
                // The capacity of two matches the number of required fields.
                missingFields = new ArrayList<>(2);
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
        private CheckType type;

        private HealthState state;

        /**
         * An unset message defaults to empty, so the built result never holds a null Optional.
         */
        private Optional<String> message = Optional.empty();

        /**
         * Params default to an empty map, which is written as "params":{} even when never set.
         */
        private Map<String, Object> params = new LinkedHashMap<>();

        /**
         * Set by build and checked by every setter, making the builder single use.
         */
        boolean _buildInvoked;

        private Builder() {}

        @JsonSetter("type")
        public Builder type(@Nonnull CheckType type) {
            checkNotBuilt();
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
            return this;
        }

        @JsonSetter("state")
        public Builder state(@Nonnull HealthState state) {
            checkNotBuilt();
            this.state = Preconditions.checkNotNull(state, "state cannot be null");
            return this;
        }

        /**
         * Nulls.SKIP makes Jackson leave the empty default in place on a JSON null instead of
         * calling this setter with null, which would throw.
         */
        @JsonSetter(value = "message", nulls = Nulls.SKIP)
        public Builder message(@Nonnull Optional<String> message) {
            checkNotBuilt();
            this.message = Preconditions.checkNotNull(message, "message cannot be null");
            return this;
        }

        @JsonSetter(value = "params", nulls = Nulls.SKIP)
        public Builder params(@Nonnull Map<String, Object> params) {
            checkNotBuilt();
            // Copies the map, so later changes to the caller's map do not reach the result. A
            // second call replaces the earlier params rather than merging with them.
            this.params = new LinkedHashMap<String, Object>(Preconditions.checkNotNull(params, "params cannot be null"));
            return this;
        }

        @CheckReturnValue
        public HealthCheckResult build() {
            checkNotBuilt();
            // The flag is set before the constructor validates fields, so a build that fails for
            // missing fields still uses up the builder.
            _buildInvoked = true;
            return new HealthCheckResult(type, state, message, params);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

/*
 * Builds an immutable record of one readiness check through a Builder that can be used only once.
 * The setters null-check or copy their input. build marks the builder spent, checks that type and
 * successful were given, and hands the builder's message and params to the private constructor,
 * which wraps params read-only. The getters carry Jackson annotations so the fields are written
 * under the names type, successful, message and params.
 */
package com.palantir.sls.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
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

/**
 * What the readiness endpoint reports for one check: its type, whether it passed, and its message
 * and params. An empty message is left out of the JSON output.
 */
public final class ReadinessCheckMetadata {
    private final ReadinessCheckType type;

    private final boolean successful;

    private final Optional<String> message;

    private final Map<String, Object> params;

    private ReadinessCheckMetadata(
            ReadinessCheckType type, boolean successful, Optional<String> message, Map<String, Object> params) {
        this.type = type;
        this.successful = successful;
        this.message = message;
        // This is an unmodifiable view, not a copy, over the builder's own map; after build
        // nothing can reach that map, because checkNotBuilt rejects every later builder call.
        this.params = Collections.unmodifiableMap(params);
    }

    @JsonProperty("type")
    public ReadinessCheckType type() {
        return type;
    }

    @JsonProperty("successful")
    public boolean successful() {
        return successful;
    }

    @JsonProperty("message")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> message() {
        return message;
    }

    @JsonProperty("params")
    public Map<String, Object> params() {
        return params;
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(ReadinessCheckType type, boolean successfulInitialized) {
        // The capacity of 2 covers the only two fields that can be missing; for example, an
        // untouched builder yields missingFields [type, successful].
        List<String> missingFields = new ArrayList<>(2);
        if (type == null) {
            missingFields.add("type");
        }
        if (!successfulInitialized) {
            missingFields.add("successful");
        }
        if (!missingFields.isEmpty()) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ReadinessCheckType type;

        private boolean successful;

        /**
         * A primitive boolean cannot tell an explicit false from the default, so this flag records
         * that successful() was actually called.
         */
        private boolean _successfulInitialized;

        private Optional<String> message = Optional.empty();

        private Map<String, Object> params = new LinkedHashMap<>();

        boolean _buildInvoked;

        private Builder() {}

        public Builder type(@Nonnull ReadinessCheckType type) {
            checkNotBuilt();
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
            return this;
        }

        public Builder successful(boolean successful) {
            checkNotBuilt();
            this.successful = successful;
            this._successfulInitialized = true;
            return this;
        }

        /**
         * Passing Optional.empty() clears a message set earlier, and the JSON output then leaves
         * message out.
         */
        public Builder message(@Nonnull Optional<String> message) {
            checkNotBuilt();
            this.message = Preconditions.checkNotNull(message, "message cannot be null");
            return this;
        }

        public Builder params(@Nonnull Map<String, Object> params) {
            checkNotBuilt();
            // The copy keeps later changes made by the caller out of the built metadata, and it
            // keeps the source map's iteration order.
            this.params = new LinkedHashMap<String, Object>(Preconditions.checkNotNull(params, "params cannot be null"));
            return this;
        }

        @CheckReturnValue
        public ReadinessCheckMetadata build() {
            checkNotBuilt();
            // The flag is set before validation, so a build that fails validation still spends the
            // builder; a second build throws "Build has already been called" instead of retrying.
            _buildInvoked = true;
            validateFields(type, _successfulInitialized);
            return new ReadinessCheckMetadata(type, successful, message, params);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

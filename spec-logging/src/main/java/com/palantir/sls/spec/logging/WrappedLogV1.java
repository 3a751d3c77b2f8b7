/*
 * Holds a log record of another kind, together with the name and version of the entity that
 * produced it and four optional service and stack labels, and maps it to and from JSON. type,
 * payload, entityName and entityVersion are required, while the four Optional fields default to
 * empty. A single-use Builder gathers the values through null-rejecting setters. build forwards
 * them to the private constructor, which lists every missing required field in one exception
 * before storing them.
 */
package com.palantir.sls.spec.logging;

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
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * A log of another kind wrapped with the entity and installation that produced it.
 */
@JsonDeserialize(builder = WrappedLogV1.Builder.class)
public final class WrappedLogV1 {
    private final String type;

    private final WrappedLogV1Payload payload;

    private final String entityName;

    private final String entityVersion;

    private final Optional<String> service;

    private final Optional<String> serviceId;

    private final Optional<String> stack;

    private final Optional<String> stackId;

    private WrappedLogV1(String type, WrappedLogV1Payload payload, String entityName, String entityVersion, Optional<String> service, Optional<String> serviceId, Optional<String> stack, Optional<String> stackId) {
        // Only the four required fields are checked; the optionals cannot be null here because the
        // builder starts them as Optional.empty() and their setters reject null.
        validateFields(type, payload, entityName, entityVersion);
        this.type = type;
        this.payload = payload;
        this.entityName = entityName;
        this.entityVersion = entityVersion;
        this.service = service;
        this.serviceId = serviceId;
        this.stack = stack;
        this.stackId = stackId;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("payload")
    public WrappedLogV1Payload getPayload() {
        return payload;
    }

    @JsonProperty("entityName")
    public String getEntityName() {
        return entityName;
    }

    @JsonProperty("entityVersion")
    public String getEntityVersion() {
        return entityVersion;
    }

    /**
     * NON_ABSENT drops service from the JSON when it is empty; serviceId, stack and stackId follow
     * the same rule.
     */
    @JsonProperty("service")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getService() {
        return service;
    }

    @JsonProperty("serviceId")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getServiceId() {
        return serviceId;
    }

    @JsonProperty("stack")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getStack() {
        return stack;
    }

    @JsonProperty("stackId")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getStackId() {
        return stackId;
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(String type, WrappedLogV1Payload payload, String entityName, String entityVersion) {
        List<String> missingFields = null;
        // This order fixes the order of names in the exception; e.g. a builder with only type and
        // entityVersion set reports ["payload", "entityName"].
        missingFields = addFieldIfMissing(missingFields, type, "type");
        missingFields = addFieldIfMissing(missingFields, payload, "payload");
        missingFields = addFieldIfMissing(missingFields, entityName, "entityName");
        missingFields = addFieldIfMissing(missingFields, entityVersion, "entityVersion");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    private static List<String> addFieldIfMissing(List<String> prev, Object value, String fieldName) {
        List<String> missingFields = prev;
        if (value == null) {
            if (missingFields == null) {
                // Capacity 4 matches the number of required fields, the longest this list can
                // grow.
                missingFields = new ArrayList<>(4);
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
        /**
         * The four required fields start null, which is how validateFields knows they were never
         * set.
         */
        private String type;

        private WrappedLogV1Payload payload;

        private String entityName;

        private String entityVersion;

        /**
         * Optional fields start empty, so build succeeds without them.
         */
        private Optional<String> service = Optional.empty();

        private Optional<String> serviceId = Optional.empty();

        private Optional<String> stack = Optional.empty();

        private Optional<String> stackId = Optional.empty();

        /**
         * Package-private; set once by build and checked by every setter through checkNotBuilt.
         */
        boolean _buildInvoked;

        private Builder() {}

        /**
         * Required-field setters have no Nulls.SKIP, so a JSON null for them fails the null check
         * at read time rather than being skipped.
         */
        @JsonSetter("type")
        public Builder type(@Nonnull String type) {
            checkNotBuilt();
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
            return this;
        }

        @JsonSetter("payload")
        public Builder payload(@Nonnull WrappedLogV1Payload payload) {
            checkNotBuilt();
            this.payload = Preconditions.checkNotNull(payload, "payload cannot be null");
            return this;
        }

        @JsonSetter("entityName")
        public Builder entityName(@Nonnull String entityName) {
            checkNotBuilt();
            this.entityName = Preconditions.checkNotNull(entityName, "entityName cannot be null");
            return this;
        }

        @JsonSetter("entityVersion")
        public Builder entityVersion(@Nonnull String entityVersion) {
            checkNotBuilt();
            this.entityVersion = Preconditions.checkNotNull(entityVersion, "entityVersion cannot be null");
            return this;
        }

        /**
         * Nulls.SKIP makes Jackson ignore an explicit JSON null and keep the empty default, so
         * null and absent read the same.
         */
        @JsonSetter(value = "service", nulls = Nulls.SKIP)
        public Builder service(@Nonnull Optional<String> service) {
            checkNotBuilt();
            // Rejects a null Optional from Java callers; Optional.empty() is the way to clear the
            // value.
            this.service = Preconditions.checkNotNull(service, "service cannot be null");
            return this;
        }

        @JsonSetter(value = "serviceId", nulls = Nulls.SKIP)
        public Builder serviceId(@Nonnull Optional<String> serviceId) {
            checkNotBuilt();
            this.serviceId = Preconditions.checkNotNull(serviceId, "serviceId cannot be null");
            return this;
        }

        @JsonSetter(value = "stack", nulls = Nulls.SKIP)
        public Builder stack(@Nonnull Optional<String> stack) {
            checkNotBuilt();
            this.stack = Preconditions.checkNotNull(stack, "stack cannot be null");
            return this;
        }

        @JsonSetter(value = "stackId", nulls = Nulls.SKIP)
        public Builder stackId(@Nonnull Optional<String> stackId) {
            checkNotBuilt();
            this.stackId = Preconditions.checkNotNull(stackId, "stackId cannot be null");
            return this;
        }

        @CheckReturnValue
        public WrappedLogV1 build() {
            checkNotBuilt();
            // Set before construction, so even a build that throws for missing fields cannot be
            // retried on this builder; a new builder is needed.
            _buildInvoked = true;
            // Arguments follow constructor order; swapping two of the same-typed Strings or
            // Optionals here would still compile but put values in the wrong fields.
            return new WrappedLogV1(type, payload, entityName, entityVersion, service, serviceId, stack, stackId);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

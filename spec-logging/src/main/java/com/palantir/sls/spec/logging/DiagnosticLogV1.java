/*
 * Immutable diagnostic log record built through a single-use Builder that Jackson also uses to
 * read JSON. The setters reject null, and the constructor checks that type, time and diagnostic
 * were all set, naming every missing one in a single exception. unsafeParams defaults to an empty
 * map and is exposed read-only. After build() the builder refuses any further call, so the map it
 * handed over cannot be changed through it.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A diagnostic log, such as a thread dump.
 */
@JsonDeserialize(builder = DiagnosticLogV1.Builder.class)
public final class DiagnosticLogV1 {
    private final String type;

    private final OffsetDateTime time;

    private final Diagnostic diagnostic;

    private final Map<String, Object> unsafeParams;

    private DiagnosticLogV1(String type, OffsetDateTime time, Diagnostic diagnostic, Map<String, Object> unsafeParams) {
        validateFields(type, time, diagnostic);
        this.type = type;
        this.time = time;
        this.diagnostic = diagnostic;
        // Wraps the builder's own map rather than copying it; that map cannot change later through
        // the builder because every setter fails once build has run.
        this.unsafeParams = Collections.unmodifiableMap(unsafeParams);
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("time")
    public OffsetDateTime getTime() {
        return time;
    }

    @JsonProperty("diagnostic")
    public Diagnostic getDiagnostic() {
        return diagnostic;
    }

    @JsonProperty("unsafeParams")
    public Map<String, Object> getUnsafeParams() {
        return unsafeParams;
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(String type, OffsetDateTime time, Diagnostic diagnostic) {
        // Starts null and is created only on the first missing field, so a complete log allocates
        // no list. For example, a builder with only type set fails with missingFields [time,
        // diagnostic].
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, type, "type");
        missingFields = addFieldIfMissing(missingFields, time, "time");
        missingFields = addFieldIfMissing(missingFields, diagnostic, "diagnostic");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    private static List<String> addFieldIfMissing(List<String> prev, Object value, String fieldName) {
        List<String> missingFields = prev;
        if (value == null) {
            if (missingFields == null) {
                // Capacity 3 matches the three required fields.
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
        private String type;

        private OffsetDateTime time;

        private Diagnostic diagnostic;

        private Map<String, Object> unsafeParams = new LinkedHashMap<>();

        /**
         * Set by build; checkNotBuilt reads it before every setter and before build itself.
         */
        boolean _buildInvoked;

        private Builder() {}

        /**
         * Copies all four fields through the setters, so the same null checks apply, and the
         * unsafeParams setter makes its own copy of the other log's read-only map.
         */
        public Builder from(DiagnosticLogV1 other) {
            checkNotBuilt();
            type(other.getType());
            time(other.getTime());
            diagnostic(other.getDiagnostic());
            unsafeParams(other.getUnsafeParams());
            return this;
        }

        @JsonSetter("type")
        public Builder type(@Nonnull String type) {
            checkNotBuilt();
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
            return this;
        }

        @JsonSetter("time")
        public Builder time(@Nonnull OffsetDateTime time) {
            checkNotBuilt();
            this.time = Preconditions.checkNotNull(time, "time cannot be null");
            return this;
        }

        @JsonSetter("diagnostic")
        public Builder diagnostic(@Nonnull Diagnostic diagnostic) {
            checkNotBuilt();
            this.diagnostic = Preconditions.checkNotNull(diagnostic, "diagnostic cannot be null");
            return this;
        }

        /**
         * A JSON null for unsafeParams is skipped and leaves the empty default in place.
         */
        @JsonSetter(value = "unsafeParams", nulls = Nulls.SKIP)
        public Builder unsafeParams(@Nonnull Map<String, Object> unsafeParams) {
            checkNotBuilt();
            // Copying detaches the builder from the caller's map, so later changes to that map do
            // not reach the built log.
            this.unsafeParams = new LinkedHashMap<String, Object>(Preconditions.checkNotNull(unsafeParams, "unsafeParams cannot be null"));
            return this;
        }

        @CheckReturnValue
        public DiagnosticLogV1 build() {
            // A second build call throws, so one builder yields one log.
            checkNotBuilt();
            _buildInvoked = true;
            return new DiagnosticLogV1(type, time, diagnostic, unsafeParams);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

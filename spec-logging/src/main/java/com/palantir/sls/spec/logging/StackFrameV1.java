/*
 * Holds one immutable stack frame, with an optional procedure and file, a required line number and
 * a map of extra parameters, and maps it to and from JSON. Callers and Jackson fill a Builder
 * through its setters and then call build once. build checks that line was set and passes the
 * fields to the private constructor, which wraps params read-only. After build, any further call
 * on that Builder fails its state check.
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * One frame of a thread's stack trace.
 */
@JsonDeserialize(builder = StackFrameV1.Builder.class)
public final class StackFrameV1 {
    private final Optional<String> procedure;

    private final Optional<String> file;

    /**
     * Required; a primitive int defaults to 0, so whether it was given is tracked by the builder's
     * _lineInitialized flag, not by null.
     */
    private final int line;

    private final Map<String, Object> params;

    private StackFrameV1(Optional<String> procedure, Optional<String> file, int line, Map<String, Object> params) {
        this.procedure = procedure;
        this.file = file;
        this.line = line;
        // A read-only view over the builder's map; the builder refuses every call after build, so
        // the view cannot be altered through it.
        this.params = Collections.unmodifiableMap(params);
    }

    /**
     * NON_ABSENT leaves the property out of the written JSON when the Optional is empty; file does
     * the same.
     */
    @JsonProperty("procedure")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getProcedure() {
        return procedure;
    }

    @JsonProperty("file")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getFile() {
        return file;
    }

    @JsonProperty("line")
    public int getLine() {
        return line;
    }

    @JsonProperty("params")
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(boolean _lineInitialized) {
        List<String> missingFields = null;
        // Turns the flag into TRUE or null so the shared null test in addFieldIfMissing can handle
        // it; e.g. with no line set the list becomes ["line"] and the exception is thrown.
        missingFields = addFieldIfMissing(missingFields, _lineInitialized ? Boolean.TRUE : null, "line");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Appends fieldName only when value is null, creating the list lazily so the all-present case
     * allocates nothing; the result may still be null.
     */
    private static List<String> addFieldIfMissing(List<String> prev, Object value, String fieldName) {
        List<String> missingFields = prev;
        if (value == null) {
            if (missingFields == null) {
                missingFields = new ArrayList<>(1);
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
        private Optional<String> procedure = Optional.empty();

        private Optional<String> file = Optional.empty();

        private int line;

        private boolean _lineInitialized;

        private Map<String, Object> params = new LinkedHashMap<>();

        /**
         * Set by the first build; every builder method checks it through checkNotBuilt, so one
         * builder yields at most one instance.
         */
        boolean _buildInvoked;

        private Builder() {}

        /**
         * Copies through the public setters, so the same null checks apply and params lands in a
         * new mutable map that later params(key, value) calls change without touching other.
         */
        public Builder from(StackFrameV1 other) {
            checkNotBuilt();
            procedure(other.getProcedure());
            file(other.getFile());
            line(other.getLine());
            params(other.getParams());
            return this;
        }

        /**
         * Nulls.SKIP makes Jackson ignore a JSON null here, keeping the empty default instead of
         * failing the null check.
         */
        @JsonSetter(value = "procedure", nulls = Nulls.SKIP)
        public Builder procedure(@Nonnull Optional<String> procedure) {
            checkNotBuilt();
            this.procedure = Preconditions.checkNotNull(procedure, "procedure cannot be null");
            return this;
        }

        public Builder procedure(@Nonnull String procedure) {
            checkNotBuilt();
            this.procedure = Optional.of(Preconditions.checkNotNull(procedure, "procedure cannot be null"));
            return this;
        }

        @JsonSetter(value = "file", nulls = Nulls.SKIP)
        public Builder file(@Nonnull Optional<String> file) {
            checkNotBuilt();
            this.file = Preconditions.checkNotNull(file, "file cannot be null");
            return this;
        }

        @JsonSetter("line")
        public Builder line(int line) {
            checkNotBuilt();
            this.line = line;
            this._lineInitialized = true;
            return this;
        }

        @JsonSetter(value = "params", nulls = Nulls.SKIP)
        public Builder params(@Nonnull Map<String, Object> params) {
            checkNotBuilt();
            // A fresh LinkedHashMap keeps the caller's iteration order and lets params(key, value)
            // add entries without changing the caller's map.
            this.params = new LinkedHashMap<String, Object>(Preconditions.checkNotNull(params, "params cannot be null"));
            return this;
        }

        /**
         * Adds one entry; the value is stored as given, null included.
         */
        public Builder params(String key, Object value) {
            checkNotBuilt();
            this.params.put(key, value);
            return this;
        }

        @CheckReturnValue
        public StackFrameV1 build() {
            checkNotBuilt();
            // Marked before validation, so even a build that throws for a missing line leaves the
            // builder unusable.
            _buildInvoked = true;
            validateFields(_lineInitialized);
            return new StackFrameV1(procedure, file, line, params);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

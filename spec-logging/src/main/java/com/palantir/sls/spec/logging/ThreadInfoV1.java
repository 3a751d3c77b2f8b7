/*
 * Holds one thread of a dump: a required id and name, an ordered list of stack frames and a map of
 * extra parameters, mapped to and from JSON. A single-use Builder gathers the fields, with setters
 * that either replace the frame list or append to it. build passes them to the private
 * constructor, which checks id and name before wrapping the list and map read-only. Both required
 * fields are objects that stay null until set, so the null test alone shows what is missing.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.conjure.java.lib.internal.ConjureCollections;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * One thread of a thread dump.
 */
@JsonDeserialize(builder = ThreadInfoV1.Builder.class)
public final class ThreadInfoV1 {
    private final SafeLong id;

    private final String name;

    private final List<StackFrameV1> stackTrace;

    private final Map<String, Object> params;

    private ThreadInfoV1(SafeLong id, String name, List<StackFrameV1> stackTrace, Map<String, Object> params) {
        // Runs before any assignment, so no half-filled instance exists; e.g. a builder with only
        // name set fails with missingFields ["id"].
        validateFields(id, name);
        this.id = id;
        this.name = name;
        this.stackTrace = ConjureCollections.unmodifiableList(stackTrace);
        this.params = Collections.unmodifiableMap(params);
    }

    @JsonProperty("id")
    public SafeLong getId() {
        return id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("stackTrace")
    public List<StackFrameV1> getStackTrace() {
        return stackTrace;
    }

    @JsonProperty("params")
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(SafeLong id, String name) {
        List<String> missingFields = null;
        // id is checked before name, so when both are unset the list reads ["id", "name"].
        missingFields = addFieldIfMissing(missingFields, id, "id");
        missingFields = addFieldIfMissing(missingFields, name, "name");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Returns prev unchanged when value is present; otherwise appends fieldName to prev or to a
     * new list sized for the two required fields.
     */
    private static List<String> addFieldIfMissing(List<String> prev, Object value, String fieldName) {
        List<String> missingFields = prev;
        if (value == null) {
            if (missingFields == null) {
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
        /**
         * Null until id(...) is called; build relies on that null to report the field as missing.
         */
        private SafeLong id;

        private String name;

        private List<StackFrameV1> stackTrace = ConjureCollections.newList();

        private Map<String, Object> params = new LinkedHashMap<>();

        /**
         * Flipped by build; checkNotBuilt in each method then rejects any further use.
         */
        boolean _buildInvoked;

        private Builder() {}

        /**
         * Copies through the setters, so stackTrace and params become new collections owned by
         * this builder rather than the read-only ones of other.
         */
        public Builder from(ThreadInfoV1 other) {
            checkNotBuilt();
            id(other.getId());
            name(other.getName());
            stackTrace(other.getStackTrace());
            params(other.getParams());
            return this;
        }

        /**
         * Carries no Nulls.SKIP, unlike the collection setters, so a JSON null for id reaches the
         * null check and fails.
         */
        @JsonSetter("id")
        public Builder id(@Nonnull SafeLong id) {
            checkNotBuilt();
            this.id = Preconditions.checkNotNull(id, "id cannot be null");
            return this;
        }

        @JsonSetter("name")
        public Builder name(@Nonnull String name) {
            checkNotBuilt();
            this.name = Preconditions.checkNotNull(name, "name cannot be null");
            return this;
        }

        @JsonSetter(value = "stackTrace", nulls = Nulls.SKIP)
        public Builder stackTrace(@Nonnull Iterable<StackFrameV1> stackTrace) {
            checkNotBuilt();
            // Replaces the current frames with a copy of the given ones, whereas addAllStackTrace
            // keeps them and appends; e.g. two frames, then addAllStackTrace with one more, gives
            // three.
            this.stackTrace = ConjureCollections.newList(Preconditions.checkNotNull(stackTrace, "stackTrace cannot be null"));
            return this;
        }

        public Builder addAllStackTrace(@Nonnull Iterable<StackFrameV1> stackTrace) {
            checkNotBuilt();
            ConjureCollections.addAll(this.stackTrace, Preconditions.checkNotNull(stackTrace, "stackTrace cannot be null"));
            return this;
        }

        @JsonSetter(value = "params", nulls = Nulls.SKIP)
        public Builder params(@Nonnull Map<String, Object> params) {
            checkNotBuilt();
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
        public ThreadInfoV1 build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new ThreadInfoV1(id, name, stackTrace, params);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

/*
 * Holds one event log record as an immutable value that Jackson writes through the annotated
 * getters and reads through the nested Builder. Both callers and the deserializer fill a Builder
 * with setters and then call build once, which passes every field to the private constructor. The
 * constructor rejects a record missing type, time or eventName and lists all missing names in one
 * exception. The five ids default to empty and are left out of the JSON when empty, while both
 * maps are always written, as {} when nothing was added.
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

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * An event log: a named event with its values; absent ids are left out of the JSON output.
 */
@JsonDeserialize(builder = EventLogV2.Builder.class)
public final class EventLogV2 {
    private final String type;

    private final OffsetDateTime time;

    private final String eventName;

    private final Optional<UserId> uid;

    private final Optional<SessionId> sid;

    private final Optional<TokenId> tokenId;

    private final Optional<OrganizationId> orgId;

    private final Optional<TraceId> traceId;

    private final Map<String, Object> values;

    private final Map<String, Object> unsafeParams;

    private EventLogV2(String type, OffsetDateTime time, String eventName, Optional<UserId> uid, Optional<SessionId> sid, Optional<TokenId> tokenId, Optional<OrganizationId> orgId, Optional<TraceId> traceId, Map<String, Object> values, Map<String, Object> unsafeParams) {
        // Runs before any assignment, so no record with a null required field exists; e.g. a
        // Builder given only time fails here naming type and eventName.
        validateFields(type, time, eventName);
        this.type = type;
        this.time = time;
        this.eventName = eventName;
        this.uid = uid;
        this.sid = sid;
        this.tokenId = tokenId;
        this.orgId = orgId;
        this.traceId = traceId;
        // Wraps the Builder's own map without copying. Every Builder mutator calls checkNotBuilt
        // first and so throws after build, which leaves the wrapped map unchanged by the Builder.
        // Callers get a read-only view, and put throws UnsupportedOperationException.
        this.values = Collections.unmodifiableMap(values);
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

    @JsonProperty("eventName")
    public String getEventName() {
        return eventName;
    }

    /**
     * NON_ABSENT drops the key when the Optional is empty, so an event with no user has no uid key
     * rather than "uid": null; the four ids below work the same way.
     */
    @JsonProperty("uid")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<UserId> getUid() {
        return uid;
    }

    @JsonProperty("sid")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<SessionId> getSid() {
        return sid;
    }

    @JsonProperty("tokenId")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<TokenId> getTokenId() {
        return tokenId;
    }

    @JsonProperty("orgId")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<OrganizationId> getOrgId() {
        return orgId;
    }

    @JsonProperty("traceId")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<TraceId> getTraceId() {
        return traceId;
    }

    /**
     * Written even when empty, since no inclusion rule is set here; entries keep the insertion
     * order of the Builder's LinkedHashMap.
     */
    @JsonProperty("values")
    public Map<String, Object> getValues() {
        return values;
    }

    @JsonProperty("unsafeParams")
    public Map<String, Object> getUnsafeParams() {
        return unsafeParams;
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(String type, OffsetDateTime time, String eventName) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, type, "type");
        missingFields = addFieldIfMissing(missingFields, time, "time");
        missingFields = addFieldIfMissing(missingFields, eventName, "eventName");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Returns prev unchanged when value is set; otherwise appends fieldName, creating the list on
     * the first miss, sized for the three required fields.
     */
    private static List<String> addFieldIfMissing(List<String> prev, Object value, String fieldName) {
        List<String> missingFields = prev;
        if (value == null) {
            if (missingFields == null) {
                missingFields = new ArrayList<>(3);
            }
            missingFields.add(fieldName);
        }
        return missingFields;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unknown JSON keys are ignored rather than failing, so input with extra keys still parses.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String type;

        private OffsetDateTime time;

        private String eventName;

        private Optional<UserId> uid = Optional.empty();

        private Optional<SessionId> sid = Optional.empty();

        private Optional<TokenId> tokenId = Optional.empty();

        private Optional<OrganizationId> orgId = Optional.empty();

        private Optional<TraceId> traceId = Optional.empty();

        private Map<String, Object> values = new LinkedHashMap<>();

        private Map<String, Object> unsafeParams = new LinkedHashMap<>();

        /**
         * Set by build and checked by every setter, so one Builder yields at most one record; any
         * call after build throws an IllegalStateException.
         */
        boolean _buildInvoked;

        private Builder() {}

        @JsonSetter("type")
        public Builder type(@Nonnull String type) {
            checkNotBuilt();
            // A JSON null for type reaches this setter, because no null skipping is set, and fails
            // here; a missing key leaves type null until validateFields reports it.
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
            return this;
        }

        @JsonSetter("time")
        public Builder time(@Nonnull OffsetDateTime time) {
            checkNotBuilt();
            this.time = Preconditions.checkNotNull(time, "time cannot be null");
            return this;
        }

        @JsonSetter("eventName")
        public Builder eventName(@Nonnull String eventName) {
            checkNotBuilt();
            this.eventName = Preconditions.checkNotNull(eventName, "eventName cannot be null");
            return this;
        }

        /**
         * With Nulls.SKIP a JSON null leaves uid at its empty default; a Java null passed directly
         * still throws.
         */
        @JsonSetter(value = "uid", nulls = Nulls.SKIP)
        public Builder uid(@Nonnull Optional<UserId> uid) {
            checkNotBuilt();
            this.uid = Preconditions.checkNotNull(uid, "uid cannot be null");
            return this;
        }

        @JsonSetter(value = "sid", nulls = Nulls.SKIP)
        public Builder sid(@Nonnull Optional<SessionId> sid) {
            checkNotBuilt();
            this.sid = Preconditions.checkNotNull(sid, "sid cannot be null");
            return this;
        }

        @JsonSetter(value = "tokenId", nulls = Nulls.SKIP)
        public Builder tokenId(@Nonnull Optional<TokenId> tokenId) {
            checkNotBuilt();
            this.tokenId = Preconditions.checkNotNull(tokenId, "tokenId cannot be null");
            return this;
        }

        @JsonSetter(value = "orgId", nulls = Nulls.SKIP)
        public Builder orgId(@Nonnull Optional<OrganizationId> orgId) {
            checkNotBuilt();
            this.orgId = Preconditions.checkNotNull(orgId, "orgId cannot be null");
            return this;
        }

        @JsonSetter(value = "traceId", nulls = Nulls.SKIP)
        public Builder traceId(@Nonnull Optional<TraceId> traceId) {
            checkNotBuilt();
            this.traceId = Preconditions.checkNotNull(traceId, "traceId cannot be null");
            return this;
        }

        @JsonSetter(value = "values", nulls = Nulls.SKIP)
        public Builder values(@Nonnull Map<String, Object> values) {
            checkNotBuilt();
            // Copies the argument, so later changes to the caller's map don't reach the record. It
            // replaces the whole map, so values(map) called after values(key, value) discards
            // those earlier entries.
            this.values = new LinkedHashMap<String, Object>(Preconditions.checkNotNull(values, "values cannot be null"));
            return this;
        }

        /**
         * Adds one entry; the value is stored as given, null included.
         */
        public Builder values(String key, Object value) {
            checkNotBuilt();
            // A repeated key keeps its first position but takes the newest value: values("a", 1)
            // then values("a", 2) leaves one entry, a=2.
            this.values.put(key, value);
            return this;
        }

        @JsonSetter(value = "unsafeParams", nulls = Nulls.SKIP)
        public Builder unsafeParams(@Nonnull Map<String, Object> unsafeParams) {
            checkNotBuilt();
            this.unsafeParams = new LinkedHashMap<String, Object>(Preconditions.checkNotNull(unsafeParams, "unsafeParams cannot be null"));
            return this;
        }

        /**
         * Adds one entry; the value is stored as given, null included.
         */
        public Builder unsafeParams(String key, Object value) {
            checkNotBuilt();
            this.unsafeParams.put(key, value);
            return this;
        }

        @CheckReturnValue
        public EventLogV2 build() {
            checkNotBuilt();
            _buildInvoked = true;
            // May still throw from validateFields. The flag is already set by then, so a Builder
            // whose build failed can't be completed and retried.
            return new EventLogV2(type, time, eventName, uid, sid, tokenId, orgId, traceId, values, unsafeParams);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

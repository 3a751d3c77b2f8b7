/*
 * Holds one service log line as an immutable value that Jackson writes through the annotated
 * getters and reads through the nested Builder. Callers and the deserializer fill the Builder, and
 * build passes every field once to the private constructor. That constructor requires type, level,
 * time and message and names all missing ones in one exception. The optional fields start empty
 * and are left out of the JSON while empty. The three maps start empty and are always written.
 * Unlike the event log Builder, the optional setters here take plain values and wrap them, so a
 * field once set can't be cleared back to empty.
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
 * A service log line, with the keys of the line that the service log layout writes.
 */
@JsonDeserialize(builder = ServiceLogV1.Builder.class)
public final class ServiceLogV1 {
    private final String type;

    private final LogLevel level;

    private final OffsetDateTime time;

    private final Optional<String> origin;

    private final Optional<Boolean> safe;

    private final Optional<String> thread;

    private final String message;

    private final Map<String, Object> params;

    private final Optional<UserId> uid;

    private final Optional<SessionId> sid;

    private final Optional<TokenId> tokenId;

    private final Optional<OrganizationId> orgId;

    private final Optional<TraceId> traceId;

    private final Optional<String> stacktrace;

    private final Map<String, Object> unsafeParams;

    private final Map<String, String> tags;

    private ServiceLogV1(String type, LogLevel level, OffsetDateTime time, Optional<String> origin, Optional<Boolean> safe, Optional<String> thread, String message, Map<String, Object> params, Optional<UserId> uid, Optional<SessionId> sid, Optional<TokenId> tokenId, Optional<OrganizationId> orgId, Optional<TraceId> traceId, Optional<String> stacktrace, Map<String, Object> unsafeParams, Map<String, String> tags) {
        // Checks the four required fields before any assignment; e.g. a Builder given only a
        // message fails naming type, level and time.
        validateFields(type, level, time, message);
        this.type = type;
        this.level = level;
        this.time = time;
        this.origin = origin;
        this.safe = safe;
        this.thread = thread;
        this.message = message;
        // Wraps the Builder's map in place. The Builder's mutators throw after build, so the map
        // the view shows no longer changes through them.
        this.params = Collections.unmodifiableMap(params);
        this.uid = uid;
        this.sid = sid;
        this.tokenId = tokenId;
        this.orgId = orgId;
        this.traceId = traceId;
        this.stacktrace = stacktrace;
        this.unsafeParams = Collections.unmodifiableMap(unsafeParams);
        this.tags = Collections.unmodifiableMap(tags);
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("level")
    public LogLevel getLevel() {
        return level;
    }

    @JsonProperty("time")
    public OffsetDateTime getTime() {
        return time;
    }

    /**
     * Empty Optionals are left out of the output; the same rule covers every optional field below,
     * so a line without a stack trace has no stacktrace key.
     */
    @JsonProperty("origin")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getOrigin() {
        return origin;
    }

    @JsonProperty("safe")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<Boolean> getSafe() {
        return safe;
    }

    @JsonProperty("thread")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getThread() {
        return thread;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    /**
     * Always present in the output, as {} when no params were set.
     */
    @JsonProperty("params")
    public Map<String, Object> getParams() {
        return params;
    }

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

    @JsonProperty("stacktrace")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getStacktrace() {
        return stacktrace;
    }

    @JsonProperty("unsafeParams")
    public Map<String, Object> getUnsafeParams() {
        return unsafeParams;
    }

    @JsonProperty("tags")
    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(String type, LogLevel level, OffsetDateTime time, String message) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, type, "type");
        missingFields = addFieldIfMissing(missingFields, level, "level");
        missingFields = addFieldIfMissing(missingFields, time, "time");
        missingFields = addFieldIfMissing(missingFields, message, "message");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Creates the list on the first missing field, sized for all four required ones, and returns
     * prev unchanged for a set field.
     */
    private static List<String> addFieldIfMissing(List<String> prev, Object value, String fieldName) {
        List<String> missingFields = prev;
        if (value == null) {
            if (missingFields == null) {
                missingFields = new ArrayList<>(4);
            }
            missingFields.add(fieldName);
        }
        return missingFields;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Jackson calls the annotated setters by JSON key, and keys with no setter are dropped instead
     * of failing the read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String type;

        private LogLevel level;

        private OffsetDateTime time;

        /**
         * Every optional field starts empty, so a line built with only the required fields has
         * none of these keys in its JSON.
         */
        private Optional<String> origin = Optional.empty();

        private Optional<Boolean> safe = Optional.empty();

        private Optional<String> thread = Optional.empty();

        private String message;

        private Map<String, Object> params = new LinkedHashMap<>();

        private Optional<UserId> uid = Optional.empty();

        private Optional<SessionId> sid = Optional.empty();

        private Optional<TokenId> tokenId = Optional.empty();

        private Optional<OrganizationId> orgId = Optional.empty();

        private Optional<TraceId> traceId = Optional.empty();

        private Optional<String> stacktrace = Optional.empty();

        private Map<String, Object> unsafeParams = new LinkedHashMap<>();

        private Map<String, String> tags = new LinkedHashMap<>();

        /**
         * Set by build. Every later setter or build call throws an IllegalStateException, so one
         * Builder yields at most one line.
         */
        boolean _buildInvoked;

        private Builder() {}

        @JsonSetter("type")
        public Builder type(@Nonnull String type) {
            checkNotBuilt();
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
            return this;
        }

        @JsonSetter("level")
        public Builder level(@Nonnull LogLevel level) {
            // Jackson maps the JSON string to the constant of the same name, e.g. "WARN" to
            // LogLevel.WARN.
            checkNotBuilt();
            this.level = Preconditions.checkNotNull(level, "level cannot be null");
            return this;
        }

        @JsonSetter("time")
        public Builder time(@Nonnull OffsetDateTime time) {
            checkNotBuilt();
            this.time = Preconditions.checkNotNull(time, "time cannot be null");
            return this;
        }

        @JsonSetter(value = "origin", nulls = Nulls.SKIP)
        public Builder origin(@Nonnull String origin) {
            checkNotBuilt();
            // Wraps the value in an Optional. With Nulls.SKIP a JSON null never reaches this
            // setter, so origin stays empty rather than throwing.
            this.origin = Optional.of(Preconditions.checkNotNull(origin, "origin cannot be null"));
            return this;
        }

        @JsonSetter(value = "safe", nulls = Nulls.SKIP)
        public Builder safe(@Nonnull Boolean safe) {
            checkNotBuilt();
            this.safe = Optional.of(Preconditions.checkNotNull(safe, "safe cannot be null"));
            return this;
        }

        @JsonSetter(value = "thread", nulls = Nulls.SKIP)
        public Builder thread(@Nonnull String thread) {
            checkNotBuilt();
            this.thread = Optional.of(Preconditions.checkNotNull(thread, "thread cannot be null"));
            return this;
        }

        @JsonSetter("message")
        public Builder message(@Nonnull String message) {
            checkNotBuilt();
            this.message = Preconditions.checkNotNull(message, "message cannot be null");
            return this;
        }

        @JsonSetter(value = "params", nulls = Nulls.SKIP)
        public Builder params(@Nonnull Map<String, Object> params) {
            checkNotBuilt();
            // Copies the map and replaces everything set before, including entries added one by
            // one through params(key, value).
            this.params = new LinkedHashMap<String, Object>(Preconditions.checkNotNull(params, "params cannot be null"));
            return this;
        }

        /**
         * Adds one entry; the value is stored as given, null included.
         */
        public Builder params(String key, Object value) {
            checkNotBuilt();
            // Puts into the current map: params("a", 1) then params("a", 2) leaves one entry, a=2,
            // still in a's first position.
            this.params.put(key, value);
            return this;
        }

        @JsonSetter(value = "uid", nulls = Nulls.SKIP)
        public Builder uid(@Nonnull UserId uid) {
            checkNotBuilt();
            this.uid = Optional.of(Preconditions.checkNotNull(uid, "uid cannot be null"));
            return this;
        }

        @JsonSetter(value = "sid", nulls = Nulls.SKIP)
        public Builder sid(@Nonnull SessionId sid) {
            checkNotBuilt();
            this.sid = Optional.of(Preconditions.checkNotNull(sid, "sid cannot be null"));
            return this;
        }

        @JsonSetter(value = "tokenId", nulls = Nulls.SKIP)
        public Builder tokenId(@Nonnull TokenId tokenId) {
            checkNotBuilt();
            this.tokenId = Optional.of(Preconditions.checkNotNull(tokenId, "tokenId cannot be null"));
            return this;
        }

        @JsonSetter(value = "orgId", nulls = Nulls.SKIP)
        public Builder orgId(@Nonnull OrganizationId orgId) {
            checkNotBuilt();
            this.orgId = Optional.of(Preconditions.checkNotNull(orgId, "orgId cannot be null"));
            return this;
        }

        @JsonSetter(value = "traceId", nulls = Nulls.SKIP)
        public Builder traceId(@Nonnull TraceId traceId) {
            checkNotBuilt();
            this.traceId = Optional.of(Preconditions.checkNotNull(traceId, "traceId cannot be null"));
            return this;
        }

        @JsonSetter(value = "stacktrace", nulls = Nulls.SKIP)
        public Builder stacktrace(@Nonnull String stacktrace) {
            checkNotBuilt();
            this.stacktrace = Optional.of(Preconditions.checkNotNull(stacktrace, "stacktrace cannot be null"));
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

        @JsonSetter(value = "tags", nulls = Nulls.SKIP)
        public Builder tags(@Nonnull Map<String, String> tags) {
            checkNotBuilt();
            // Copies the tags, so later changes to the caller's map don't reach the built line.
            this.tags = new LinkedHashMap<String, String>(Preconditions.checkNotNull(tags, "tags cannot be null"));
            return this;
        }

        @CheckReturnValue
        public ServiceLogV1 build() {
            // Checked before the flag is set. A second build throws instead of returning another
            // line that shares the same maps.
            checkNotBuilt();
            _buildInvoked = true;
            // Can still throw from validateFields. The flag is already set, so a Builder whose
            // build failed can't be completed and retried.
            return new ServiceLogV1(type, level, time, origin, safe, thread, message, params, uid, sid, tokenId, orgId, traceId, stacktrace, unsafeParams, tags);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

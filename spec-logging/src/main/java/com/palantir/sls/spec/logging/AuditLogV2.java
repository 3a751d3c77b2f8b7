/*
 * Holds one immutable audit log record: a type, a time, a name and a result, optional identifiers
 * and origin, a list of other user ids, and request and result parameter maps, all mapped to and
 * from JSON through Jackson. Records are made through a single-use Builder, which Jackson also
 * uses. The builder starts optional fields as empty and collections as empty, so in practice the
 * constructor's validation can only report type, time, name or result as unset. The constructor
 * wraps the collections in unmodifiable views. equals compares time by instant and hashCode hashes
 * that instant, so the two agree, and the hash is cached after first use.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.conjure.java.lib.internal.ConjureCollections;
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
import javax.annotation.Nullable;

/**
 * Builder setters marked Nulls.SKIP ignore an explicit JSON null, leaving the builder's default
 * empty Optional, list or map in place.
 */
@JsonDeserialize(builder = AuditLogV2.Builder.class)
public final class AuditLogV2 {
    private final String type;

    private final OffsetDateTime time;

    /**
     * Absent optional values are Optional.empty, never null, because every builder path rejects
     * null for these fields.
     */
    private final Optional<UserId> uid;

    private final Optional<SessionId> sid;

    private final Optional<TokenId> tokenId;

    private final Optional<OrganizationId> orgId;

    private final Optional<TraceId> traceId;

    private final List<UserId> otherUids;

    private final Optional<String> origin;

    private final String name;

    private final AuditResult result;

    /**
     * Values are arbitrary objects, so equality and hashing of the record depend on the equals and
     * hashCode of whatever was put here.
     */
    private final Map<String, Object> requestParams;

    private final Map<String, Object> resultParams;

    /**
     * Caches hashCode; zero means not computed, and a real hash of zero is just recomputed each
     * call.
     */
    private int memoizedHashCode;

    private AuditLogV2(
            String type,
            OffsetDateTime time,
            Optional<UserId> uid,
            Optional<SessionId> sid,
            Optional<TokenId> tokenId,
            Optional<OrganizationId> orgId,
            Optional<TraceId> traceId,
            List<UserId> otherUids,
            Optional<String> origin,
            String name,
            AuditResult result,
            Map<String, Object> requestParams,
            Map<String, Object> resultParams) {
        // Runs before any assignment so a record with a null field can never be created.
        validateFields(type, time, uid, sid, tokenId, orgId, traceId, otherUids, origin, name, result, requestParams, resultParams);
        this.type = type;
        this.time = time;
        this.uid = uid;
        this.sid = sid;
        this.tokenId = tokenId;
        this.orgId = orgId;
        this.traceId = traceId;
        // The list and both maps are wrapped rather than copied, but the builder that owns them
        // rejects every change once build() has run, so no builder method can alter them
        // afterwards.
        this.otherUids = ConjureCollections.unmodifiableList(otherUids);
        this.origin = origin;
        this.name = name;
        this.result = result;
        this.requestParams = Collections.unmodifiableMap(requestParams);
        this.resultParams = Collections.unmodifiableMap(resultParams);
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("time")
    public OffsetDateTime getTime() {
        return time;
    }

    /**
     * NON_ABSENT omits the property from JSON output when the Optional is empty; the same holds
     * for sid, tokenId, orgId, traceId and origin.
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

    @JsonProperty("otherUids")
    public List<UserId> getOtherUids() {
        return otherUids;
    }

    @JsonProperty("origin")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getOrigin() {
        return origin;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("result")
    public AuditResult getResult() {
        return result;
    }

    @JsonProperty("requestParams")
    public Map<String, Object> getRequestParams() {
        return requestParams;
    }

    @JsonProperty("resultParams")
    public Map<String, Object> getResultParams() {
        return resultParams;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other
                || (other instanceof AuditLogV2 && equalTo((AuditLogV2) other));
    }

    private boolean equalTo(AuditLogV2 other) {
        // Differing cached hashes prove inequality, so the field comparisons are skipped; zero on
        // either side means not yet cached.
        if (memoizedHashCode != 0 && other.memoizedHashCode != 0 && memoizedHashCode != other.memoizedHashCode) {
            return false;
        }
        // Compares time with isEqual, which looks only at the instant: 12:00Z and 13:00+01:00
        // count as equal even though their offsets differ.
        return type.equals(other.type)
                && time.isEqual(other.time)
                && uid.equals(other.uid)
                && sid.equals(other.sid)
                && tokenId.equals(other.tokenId)
                && orgId.equals(other.orgId)
                && traceId.equals(other.traceId)
                && otherUids.equals(other.otherUids)
                && origin.equals(other.origin)
                && name.equals(other.name)
                && result.equals(other.result)
                && requestParams.equals(other.requestParams)
                && resultParams.equals(other.resultParams);
    }

    @Override
    public int hashCode() {
        int result = memoizedHashCode;
        if (result == 0) {
            int hash = 1;
            // Starts at 1 and folds in all 13 fields as 31 * hash + fieldHash with wrapping int
            // overflow, so field order affects the value.
            hash = 31 * hash + type.hashCode();
            // Hashes the instant rather than the OffsetDateTime, so the two times above, equal by
            // isEqual, also get the same hash; hashing the offset too would break the
            // equals/hashCode contract.
            hash = 31 * hash + time.toInstant().hashCode();
            hash = 31 * hash + uid.hashCode();
            hash = 31 * hash + sid.hashCode();
            hash = 31 * hash + tokenId.hashCode();
            hash = 31 * hash + orgId.hashCode();
            hash = 31 * hash + traceId.hashCode();
            hash = 31 * hash + otherUids.hashCode();
            hash = 31 * hash + origin.hashCode();
            hash = 31 * hash + name.hashCode();
            // The this. prefix is needed because the local variable result shadows the field here.
            hash = 31 * hash + this.result.hashCode();
            hash = 31 * hash + requestParams.hashCode();
            hash = 31 * hash + resultParams.hashCode();
            result = hash;
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "AuditLogV2{type: " + type + ", time: " + time + ", uid: " + uid + ", sid: " + sid + ", tokenId: "
                + tokenId + ", orgId: " + orgId + ", traceId: " + traceId + ", otherUids: " + otherUids + ", origin: "
                + origin + ", name: " + name + ", result: " + result + ", requestParams: " + requestParams
                + ", resultParams: " + resultParams + "}";
    }

    private static void validateFields(
            String type,
            OffsetDateTime time,
            Optional<UserId> uid,
            Optional<SessionId> sid,
            Optional<TokenId> tokenId,
            Optional<OrganizationId> orgId,
            Optional<TraceId> traceId,
            List<UserId> otherUids,
            Optional<String> origin,
            String name,
            AuditResult result,
            Map<String, Object> requestParams,
            Map<String, Object> resultParams) {
        // Stays null until a field is missing, so valid input allocates nothing; every missing
        // name is gathered before one exception is thrown.
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, type, "type");
        missingFields = addFieldIfMissing(missingFields, time, "time");
        missingFields = addFieldIfMissing(missingFields, uid, "uid");
        missingFields = addFieldIfMissing(missingFields, sid, "sid");
        missingFields = addFieldIfMissing(missingFields, tokenId, "tokenId");
        missingFields = addFieldIfMissing(missingFields, orgId, "orgId");
        missingFields = addFieldIfMissing(missingFields, traceId, "traceId");
        missingFields = addFieldIfMissing(missingFields, otherUids, "otherUids");
        missingFields = addFieldIfMissing(missingFields, origin, "origin");
        missingFields = addFieldIfMissing(missingFields, name, "name");
        missingFields = addFieldIfMissing(missingFields, result, "result");
        missingFields = addFieldIfMissing(missingFields, requestParams, "requestParams");
        missingFields = addFieldIfMissing(missingFields, resultParams, "resultParams");
        // Throws one SafeIllegalArgumentException whose safe argument lists every missing name,
        // for example [type, name] when both were never set.
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    private static List<String> addFieldIfMissing(List<String> prev, Object value, String fieldName) {
        List<String> missingFields = prev;
        if (value == null) {
            if (missingFields == null) {
                // Capacity 13 equals the number of fields checked, the most that can be missing.
                missingFields = new ArrayList<>(13);
            }
            missingFields.add(fieldName);
        }
        return missingFields;
    }

    /**
     * Returns a fresh, unbuilt builder; each record needs its own, since a builder is locked after
     * one build.
     */
    public static Builder builder() {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String type;

        private OffsetDateTime time;

        /**
         * Optional fields start empty so a record that never sets them still passes validation.
         */
        private Optional<UserId> uid = Optional.empty();

        private Optional<SessionId> sid = Optional.empty();

        private Optional<TokenId> tokenId = Optional.empty();

        private Optional<OrganizationId> orgId = Optional.empty();

        private Optional<TraceId> traceId = Optional.empty();

        /**
         * Mutable list so otherUids(UserId) and addAllOtherUids can append to it.
         */
        private List<UserId> otherUids = ConjureCollections.newList();

        private Optional<String> origin = Optional.empty();

        private String name;

        private AuditResult result;

        /**
         * LinkedHashMap keeps insertion order, so entries iterate, for example in toString, in the
         * order they were put.
         */
        private Map<String, Object> requestParams = new LinkedHashMap<>();

        private Map<String, Object> resultParams = new LinkedHashMap<>();

        /**
         * Set by build(); every setter and build() checks it, so one builder yields at most one
         * record.
         */
        boolean _buildInvoked;

        private Builder() {}

        /**
         * Copies each field through its setter, so the built-state and null checks apply and the
         * maps are copied into new LinkedHashMaps rather than shared with other.
         */
        public Builder from(AuditLogV2 other) {
            checkNotBuilt();
            type(other.getType());
            time(other.getTime());
            uid(other.getUid());
            sid(other.getSid());
            tokenId(other.getTokenId());
            orgId(other.getOrgId());
            traceId(other.getTraceId());
            otherUids(other.getOtherUids());
            origin(other.getOrigin());
            name(other.getName());
            result(other.getResult());
            requestParams(other.getRequestParams());
            resultParams(other.getResultParams());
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

        /**
         * Each optional field has two setters: this Optional form, which Jackson uses and which
         * skips JSON null, and a plain-value form that wraps its argument with Optional.of;
         * neither lets the field become null.
         */
        @JsonSetter(value = "uid", nulls = Nulls.SKIP)
        public Builder uid(@Nonnull Optional<UserId> uid) {
            checkNotBuilt();
            this.uid = Preconditions.checkNotNull(uid, "uid cannot be null");
            return this;
        }

        /**
         * Passing a UserId always yields a present uid; to clear it, pass Optional.empty() to the
         * other overload.
         */
        public Builder uid(@Nonnull UserId uid) {
            checkNotBuilt();
            this.uid = Optional.of(Preconditions.checkNotNull(uid, "uid cannot be null"));
            return this;
        }

        @JsonSetter(value = "sid", nulls = Nulls.SKIP)
        public Builder sid(@Nonnull Optional<SessionId> sid) {
            checkNotBuilt();
            this.sid = Preconditions.checkNotNull(sid, "sid cannot be null");
            return this;
        }

        public Builder sid(@Nonnull SessionId sid) {
            checkNotBuilt();
            this.sid = Optional.of(Preconditions.checkNotNull(sid, "sid cannot be null"));
            return this;
        }

        @JsonSetter(value = "tokenId", nulls = Nulls.SKIP)
        public Builder tokenId(@Nonnull Optional<TokenId> tokenId) {
            checkNotBuilt();
            this.tokenId = Preconditions.checkNotNull(tokenId, "tokenId cannot be null");
            return this;
        }

        public Builder tokenId(@Nonnull TokenId tokenId) {
            checkNotBuilt();
            this.tokenId = Optional.of(Preconditions.checkNotNull(tokenId, "tokenId cannot be null"));
            return this;
        }

        @JsonSetter(value = "orgId", nulls = Nulls.SKIP)
        public Builder orgId(@Nonnull Optional<OrganizationId> orgId) {
            checkNotBuilt();
            this.orgId = Preconditions.checkNotNull(orgId, "orgId cannot be null");
            return this;
        }

        public Builder orgId(@Nonnull OrganizationId orgId) {
            checkNotBuilt();
            this.orgId = Optional.of(Preconditions.checkNotNull(orgId, "orgId cannot be null"));
            return this;
        }

        @JsonSetter(value = "traceId", nulls = Nulls.SKIP)
        public Builder traceId(@Nonnull Optional<TraceId> traceId) {
            checkNotBuilt();
            this.traceId = Preconditions.checkNotNull(traceId, "traceId cannot be null");
            return this;
        }

        public Builder traceId(@Nonnull TraceId traceId) {
            checkNotBuilt();
            this.traceId = Optional.of(Preconditions.checkNotNull(traceId, "traceId cannot be null"));
            return this;
        }

        /**
         * Replaces any elements added so far, whereas addAllOtherUids appends to them.
         */
        @JsonSetter(value = "otherUids", nulls = Nulls.SKIP)
        public Builder otherUids(@Nonnull Iterable<UserId> otherUids) {
            checkNotBuilt();
            this.otherUids = ConjureCollections.newList(Preconditions.checkNotNull(otherUids, "otherUids cannot be null"));
            return this;
        }

        public Builder addAllOtherUids(@Nonnull Iterable<UserId> otherUids) {
            checkNotBuilt();
            ConjureCollections.addAll(this.otherUids, Preconditions.checkNotNull(otherUids, "otherUids cannot be null"));
            return this;
        }

        /**
         * Appends one id after those already present, so repeated calls build the list in call
         * order and keep duplicates.
         */
        public Builder otherUids(UserId otherUids) {
            checkNotBuilt();
            this.otherUids.add(otherUids);
            return this;
        }

        @JsonSetter(value = "origin", nulls = Nulls.SKIP)
        public Builder origin(@Nonnull Optional<String> origin) {
            checkNotBuilt();
            this.origin = Preconditions.checkNotNull(origin, "origin cannot be null");
            return this;
        }

        public Builder origin(@Nonnull String origin) {
            checkNotBuilt();
            this.origin = Optional.of(Preconditions.checkNotNull(origin, "origin cannot be null"));
            return this;
        }

        @JsonSetter("name")
        public Builder name(@Nonnull String name) {
            checkNotBuilt();
            this.name = Preconditions.checkNotNull(name, "name cannot be null");
            return this;
        }

        @JsonSetter("result")
        public Builder result(@Nonnull AuditResult result) {
            checkNotBuilt();
            this.result = Preconditions.checkNotNull(result, "result cannot be null");
            return this;
        }

        /**
         * Copies the argument into a new LinkedHashMap, replacing earlier entries, so later
         * changes to the caller's map do not reach the builder.
         */
        @JsonSetter(value = "requestParams", nulls = Nulls.SKIP)
        public Builder requestParams(@Nonnull Map<String, Object> requestParams) {
            checkNotBuilt();
            this.requestParams = new LinkedHashMap<String, Object>(Preconditions.checkNotNull(requestParams, "requestParams cannot be null"));
            return this;
        }

        /**
         * Merges into the current map; a key already present takes the new value.
         */
        public Builder putAllRequestParams(@Nonnull Map<String, Object> requestParams) {
            checkNotBuilt();
            this.requestParams.putAll(Preconditions.checkNotNull(requestParams, "requestParams cannot be null"));
            return this;
        }

        /**
         * Adds or replaces one entry; LinkedHashMap accepts a null key or value, and a replaced
         * key keeps its original position in iteration order.
         */
        public Builder requestParams(String key, Object value) {
            checkNotBuilt();
            this.requestParams.put(key, value);
            return this;
        }

        /**
         * Same replace, merge and single-entry behaviour as the requestParams setters, applied to
         * the result map.
         */
        @JsonSetter(value = "resultParams", nulls = Nulls.SKIP)
        public Builder resultParams(@Nonnull Map<String, Object> resultParams) {
            checkNotBuilt();
            this.resultParams = new LinkedHashMap<String, Object>(Preconditions.checkNotNull(resultParams, "resultParams cannot be null"));
            return this;
        }

        public Builder putAllResultParams(@Nonnull Map<String, Object> resultParams) {
            checkNotBuilt();
            this.resultParams.putAll(Preconditions.checkNotNull(resultParams, "resultParams cannot be null"));
            return this;
        }

        public Builder resultParams(String key, Object value) {
            checkNotBuilt();
            this.resultParams.put(key, value);
            return this;
        }

        @CheckReturnValue
        public AuditLogV2 build() {
            // The flag is set before the constructor runs, so a build that fails for a missing
            // field still consumes the builder.
            checkNotBuilt();
            _buildInvoked = true;
            return new AuditLogV2(type, time, uid, sid, tokenId, orgId, traceId, otherUids, origin, name, result, requestParams, resultParams);
        }

        /**
         * Guards every mutation and build; checkState throws once build() has run.
         */
        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

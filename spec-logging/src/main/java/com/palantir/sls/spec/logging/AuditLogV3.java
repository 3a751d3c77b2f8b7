/*
 * Holds one audit event as an immutable value: a fixed set of required identity fields, optional
 * context values, lists of organizations, users and entities, and request and result maps.
 * Instances come only from the nested Builder, either through its setters in code or through
 * Jackson, which builds through it when reading JSON. build() passes the builder's current state
 * to the private constructor. The constructor rejects any null field in one batch and then wraps
 * each collection in an unmodifiable view. The getters carry the JSON names for writing. Equality
 * compares every field, and the hash code is computed once and cached.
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
import java.util.OptionalInt;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonDeserialize(builder = AuditLogV3.Builder.class)
public final class AuditLogV3 {
    /**
     * The required String fields, producerType, eventId, time, name and result have no builder
     * default. They are the only fields that can reach the constructor as null, and that happens
     * when their setter was never called.
     */
    private final String type;

    private final String deployment;

    private final String host;

    private final String product;

    private final String productVersion;

    /**
     * Optional fields are never null once built: the builder starts them as Optional.empty() and
     * its setters reject null. An empty Optional is what marks the value as absent.
     */
    private final Optional<String> stack;

    private final Optional<String> service;

    private final Optional<String> environment;

    private final AuditProducer producerType;

    /**
     * Held as an unmodifiable view set up in the constructor. Callers can read it but cannot add
     * to it; a changed copy has to be made through Builder.from.
     */
    private final List<Organization> organizations;

    private final UUID eventId;

    private final Optional<UUID> logEntryId;

    /**
     * OptionalInt rather than Optional<Integer>, so an empty value and a present one are told
     * apart without boxing. The builder accepts any int, including zero and negatives.
     */
    private final OptionalInt sequenceId;

    private final Optional<String> userAgent;

    private final List<String> categories;

    /**
     * Elements are untyped, so equality, hashing and JSON output depend on whatever objects the
     * caller put in.
     */
    private final List<Object> entities;

    private final List<ContextualizedUser> users;

    private final List<String> origins;

    private final Optional<String> sourceOrigin;

    /**
     * Kept alongside requestFields. The getter and every builder method for this map are marked
     * deprecated, but the field is still validated, compared, hashed and serialized like the
     * others.
     */
    private final Map<String, SensitivityTaggedValue> requestParams;

    private final Map<String, Object> requestFields;

    private final Map<String, SensitivityTaggedValue> resultParams;

    private final Map<String, Object> resultFields;

    /**
     * Compared in equalTo by instant rather than by offset, so two times naming the same moment in
     * different zones count as equal.
     */
    private final OffsetDateTime time;

    private final Optional<UserId> uid;

    private final Optional<SessionId> sid;

    private final Optional<TokenId> tokenId;

    private final Optional<OrganizationId> orgId;

    private final Optional<TraceId> traceId;

    private final Optional<String> origin;

    private final String name;

    private final AuditResult result;

    /**
     * Caches hashCode(); zero means it has not been computed yet. It is the only non-final field.
     * Its value is derived entirely from the final fields, so a racing recomputation writes the
     * same number.
     */
    private int memoizedHashCode;

    /**
     * Reached only from Builder.build(). It receives the builder's own collections and so relies
     * on the builder refusing further changes after build.
     */
    private AuditLogV3(
            String type,
            String deployment,
            String host,
            String product,
            String productVersion,
            Optional<String> stack,
            Optional<String> service,
            Optional<String> environment,
            AuditProducer producerType,
            List<Organization> organizations,
            UUID eventId,
            Optional<UUID> logEntryId,
            OptionalInt sequenceId,
            Optional<String> userAgent,
            List<String> categories,
            List<Object> entities,
            List<ContextualizedUser> users,
            List<String> origins,
            Optional<String> sourceOrigin,
            Map<String, SensitivityTaggedValue> requestParams,
            Map<String, Object> requestFields,
            Map<String, SensitivityTaggedValue> resultParams,
            Map<String, Object> resultFields,
            OffsetDateTime time,
            Optional<UserId> uid,
            Optional<SessionId> sid,
            Optional<TokenId> tokenId,
            Optional<OrganizationId> orgId,
            Optional<TraceId> traceId,
            Optional<String> origin,
            String name,
            AuditResult result) {
        // Validation runs before any field is assigned, so a failing call never leaves a
        // half-filled instance. Each null field is reported together in one exception rather than
        // one at a time.
        validateFields(type, deployment, host, product, productVersion, stack, service, environment, producerType, organizations, eventId, logEntryId, sequenceId, userAgent, categories, entities, users, origins, sourceOrigin, requestParams, requestFields, resultParams, resultFields, time, uid, sid, tokenId, orgId, traceId, origin, name, result);
        this.type = type;
        this.deployment = deployment;
        this.host = host;
        this.product = product;
        this.productVersion = productVersion;
        this.stack = stack;
        this.service = service;
        this.environment = environment;
        this.producerType = producerType;
        // The lists are wrapped rather than re-created here. The builder is locked after build(),
        // which stops anyone from changing the lists through it.
        this.organizations = ConjureCollections.unmodifiableList(organizations);
        this.eventId = eventId;
        this.logEntryId = logEntryId;
        this.sequenceId = sequenceId;
        this.userAgent = userAgent;
        this.categories = ConjureCollections.unmodifiableList(categories);
        this.entities = ConjureCollections.unmodifiableList(entities);
        this.users = ConjureCollections.unmodifiableList(users);
        this.origins = ConjureCollections.unmodifiableList(origins);
        this.sourceOrigin = sourceOrigin;
        // Collections.unmodifiableMap returns a view over the builder's LinkedHashMap, not a copy.
        // Key order from the builder's insertion order therefore carries into iteration and JSON
        // output.
        this.requestParams = Collections.unmodifiableMap(requestParams);
        this.requestFields = Collections.unmodifiableMap(requestFields);
        this.resultParams = Collections.unmodifiableMap(resultParams);
        this.resultFields = Collections.unmodifiableMap(resultFields);
        this.time = time;
        this.uid = uid;
        this.sid = sid;
        this.tokenId = tokenId;
        this.orgId = orgId;
        this.traceId = traceId;
        this.origin = origin;
        this.name = name;
        this.result = result;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("deployment")
    public String getDeployment() {
        return deployment;
    }

    @JsonProperty("host")
    public String getHost() {
        return host;
    }

    @JsonProperty("product")
    public String getProduct() {
        return product;
    }

    @JsonProperty("productVersion")
    public String getProductVersion() {
        return productVersion;
    }

    /**
     * NON_ABSENT asks Jackson to leave the key out when the Optional is empty, instead of writing
     * null. A round trip still works because the builder's default for a missing key is empty.
     */
    @JsonProperty("stack")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getStack() {
        return stack;
    }

    @JsonProperty("service")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getService() {
        return service;
    }

    @JsonProperty("environment")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getEnvironment() {
        return environment;
    }

    @JsonProperty("producerType")
    public AuditProducer getProducerType() {
        return producerType;
    }

    /**
     * Returns the unmodifiable view; calling add or remove on it throws
     * UnsupportedOperationException. Collection getters carry no NON_ABSENT, so an empty list is
     * still written as an empty array.
     */
    @JsonProperty("organizations")
    public List<Organization> getOrganizations() {
        return organizations;
    }

    @JsonProperty("eventId")
    public UUID getEventId() {
        return eventId;
    }

    @JsonProperty("logEntryId")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<UUID> getLogEntryId() {
        return logEntryId;
    }

    /**
     * An empty OptionalInt is omitted from JSON output. A present value is written as a plain
     * number.
     */
    @JsonProperty("sequenceId")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public OptionalInt getSequenceId() {
        return sequenceId;
    }

    @JsonProperty("userAgent")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getUserAgent() {
        return userAgent;
    }

    @JsonProperty("categories")
    public List<String> getCategories() {
        return categories;
    }

    @JsonProperty("entities")
    public List<Object> getEntities() {
        return entities;
    }

    @JsonProperty("users")
    public List<ContextualizedUser> getUsers() {
        return users;
    }

    @JsonProperty("origins")
    public List<String> getOrigins() {
        return origins;
    }

    @JsonProperty("sourceOrigin")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getSourceOrigin() {
        return sourceOrigin;
    }

    /**
     * Deprecated, yet still written to JSON even when empty, because it has no inclusion rule.
     */
    @JsonProperty("requestParams")
    @Deprecated
    public Map<String, SensitivityTaggedValue> getRequestParams() {
        return requestParams;
    }

    @JsonProperty("requestFields")
    public Map<String, Object> getRequestFields() {
        return requestFields;
    }

    @JsonProperty("resultParams")
    @Deprecated
    public Map<String, SensitivityTaggedValue> getResultParams() {
        return resultParams;
    }

    @JsonProperty("resultFields")
    public Map<String, Object> getResultFields() {
        return resultFields;
    }

    /**
     * Returned with its original offset. Only equals and hashCode reduce it to an instant.
     */
    @JsonProperty("time")
    public OffsetDateTime getTime() {
        return time;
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

    /**
     * Identity is checked first as a cheap shortcut. The instanceof test also rejects null, and
     * since the class is final, subclass instances cannot break symmetry.
     */
    @Override
    public boolean equals(@Nullable Object other) {
        return this == other
                || (other instanceof AuditLogV3 && equalTo((AuditLogV3) other));
    }

    /**
     * Performs a field-by-field comparison after a hash-based early exit. The field order matches
     * hashCode so that the two stay consistent when fields are added.
     */
    private boolean equalTo(AuditLogV3 other) {
        // Both cached hashes are used only if both objects have already been hashed, which is why
        // each side must be non-zero. Different hashes prove the objects differ, and the method
        // returns without walking the fields; equal hashes prove nothing, so the full comparison
        // still runs.
        if (memoizedHashCode != 0 && other.memoizedHashCode != 0 && memoizedHashCode != other.memoizedHashCode) {
            return false;
        }
        // No null checks are needed because validateFields guarantees that every field is
        // non-null. Lists compare by order and content, and maps compare by entries regardless of
        // insertion order.
        return type.equals(other.type)
                && deployment.equals(other.deployment)
                && host.equals(other.host)
                && product.equals(other.product)
                && productVersion.equals(other.productVersion)
                && stack.equals(other.stack)
                && service.equals(other.service)
                && environment.equals(other.environment)
                && producerType.equals(other.producerType)
                && organizations.equals(other.organizations)
                && eventId.equals(other.eventId)
                && logEntryId.equals(other.logEntryId)
                && sequenceId.equals(other.sequenceId)
                && userAgent.equals(other.userAgent)
                && categories.equals(other.categories)
                && entities.equals(other.entities)
                && users.equals(other.users)
                && origins.equals(other.origins)
                && sourceOrigin.equals(other.sourceOrigin)
                && requestParams.equals(other.requestParams)
                && requestFields.equals(other.requestFields)
                && resultParams.equals(other.resultParams)
                && resultFields.equals(other.resultFields)
                && time.isEqual(other.time)
                && uid.equals(other.uid)
                && sid.equals(other.sid)
                && tokenId.equals(other.tokenId)
                && orgId.equals(other.orgId)
                && traceId.equals(other.traceId)
                && origin.equals(other.origin)
                && name.equals(other.name)
                && result.equals(other.result);
    }

    /**
     * Computes the hash lazily on the first call and reuses the cached value after that. If the
     * real hash happens to be zero, it is indistinguishable from "not computed" and is recomputed
     * on every call, giving the same answer each time.
     */
    @Override
    public int hashCode() {
        // The local named result shadows the result field, so the final step has to reach the
        // field through this.result.
        int result = memoizedHashCode;
        // Only the first call, or any call while the cached value is still zero, pays for hashing
        // all the fields and nested collections.
        if (result == 0) {
            // Uses the standard 31-multiplier fold starting from 1, the same shape that
            // List.hashCode uses. Every field contributes in declaration order, so reordering
            // these lines changes every cached hash.
            int hash = 1;
            hash = 31 * hash + type.hashCode();
            hash = 31 * hash + deployment.hashCode();
            hash = 31 * hash + host.hashCode();
            hash = 31 * hash + product.hashCode();
            hash = 31 * hash + productVersion.hashCode();
            hash = 31 * hash + stack.hashCode();
            hash = 31 * hash + service.hashCode();
            hash = 31 * hash + environment.hashCode();
            hash = 31 * hash + producerType.hashCode();
            hash = 31 * hash + organizations.hashCode();
            hash = 31 * hash + eventId.hashCode();
            hash = 31 * hash + logEntryId.hashCode();
            hash = 31 * hash + sequenceId.hashCode();
            hash = 31 * hash + userAgent.hashCode();
            hash = 31 * hash + categories.hashCode();
            hash = 31 * hash + entities.hashCode();
            hash = 31 * hash + users.hashCode();
            hash = 31 * hash + origins.hashCode();
            hash = 31 * hash + sourceOrigin.hashCode();
            hash = 31 * hash + requestParams.hashCode();
            hash = 31 * hash + requestFields.hashCode();
            hash = 31 * hash + resultParams.hashCode();
            hash = 31 * hash + resultFields.hashCode();
            // Hashes the instant, not the OffsetDateTime itself, so that times equal under isEqual
            // also hash equally. For example, 12:00+00:00 and 13:00+01:00 give the same instant
            // and the same contribution; OffsetDateTime.hashCode would tell them apart.
            hash = 31 * hash + time.toInstant().hashCode();
            hash = 31 * hash + uid.hashCode();
            hash = 31 * hash + sid.hashCode();
            hash = 31 * hash + tokenId.hashCode();
            hash = 31 * hash + orgId.hashCode();
            hash = 31 * hash + traceId.hashCode();
            hash = 31 * hash + origin.hashCode();
            hash = 31 * hash + name.hashCode();
            // this.result is the AuditResult field; a bare result here would read the local
            // variable holding the cached hash.
            hash = 31 * hash + this.result.hashCode();
            result = hash;
            // Stored after the whole fold is done, so another thread never sees a partly built
            // hash as the cached value.
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including the contents of the untyped request and result maps and
        // entities, using each element's own toString. Optionals print in their wrapped form, such
        // as Optional.empty, and time keeps its offset.
        return "AuditLogV3{" + "type: " + type + ", deployment: " + deployment + ", host: " + host + ", product: " + product + ", productVersion: " + productVersion + ", stack: " + stack + ", service: " + service + ", environment: " + environment + ", producerType: " + producerType + ", organizations: " + organizations + ", eventId: " + eventId + ", logEntryId: " + logEntryId + ", sequenceId: " + sequenceId + ", userAgent: " + userAgent + ", categories: " + categories + ", entities: " + entities + ", users: " + users + ", origins: " + origins + ", sourceOrigin: " + sourceOrigin + ", requestParams: " + requestParams + ", requestFields: " + requestFields + ", resultParams: " + resultParams + ", resultFields: " + resultFields + ", time: " + time + ", uid: " + uid + ", sid: " + sid + ", tokenId: " + tokenId + ", orgId: " + orgId + ", traceId: " + traceId + ", origin: " + origin + ", name: " + name + ", result: " + result + '}';
    }

    /**
     * Checks only for null; values inside collections and the contents of Optionals are not
     * examined. Because builder defaults cover every optional and collection field, in practice
     * only the ten fields without defaults can show up as missing.
     */
    private static void validateFields(
            String type,
            String deployment,
            String host,
            String product,
            String productVersion,
            Optional<String> stack,
            Optional<String> service,
            Optional<String> environment,
            AuditProducer producerType,
            List<Organization> organizations,
            UUID eventId,
            Optional<UUID> logEntryId,
            OptionalInt sequenceId,
            Optional<String> userAgent,
            List<String> categories,
            List<Object> entities,
            List<ContextualizedUser> users,
            List<String> origins,
            Optional<String> sourceOrigin,
            Map<String, SensitivityTaggedValue> requestParams,
            Map<String, Object> requestFields,
            Map<String, SensitivityTaggedValue> resultParams,
            Map<String, Object> resultFields,
            OffsetDateTime time,
            Optional<UserId> uid,
            Optional<SessionId> sid,
            Optional<TokenId> tokenId,
            Optional<OrganizationId> orgId,
            Optional<TraceId> traceId,
            Optional<String> origin,
            String name,
            AuditResult result) {
        // Stays null until the first missing field is found, so a fully populated object allocates
        // nothing here.
        List<String> missingFields = null;
        // The fields are checked in declaration order, and that order is kept in the report. For
        // example, a builder given everything except host and time fails with missingFields [host,
        // time].
        missingFields = addFieldIfMissing(missingFields, type, "type");
        missingFields = addFieldIfMissing(missingFields, deployment, "deployment");
        missingFields = addFieldIfMissing(missingFields, host, "host");
        missingFields = addFieldIfMissing(missingFields, product, "product");
        missingFields = addFieldIfMissing(missingFields, productVersion, "productVersion");
        missingFields = addFieldIfMissing(missingFields, stack, "stack");
        missingFields = addFieldIfMissing(missingFields, service, "service");
        missingFields = addFieldIfMissing(missingFields, environment, "environment");
        missingFields = addFieldIfMissing(missingFields, producerType, "producerType");
        missingFields = addFieldIfMissing(missingFields, organizations, "organizations");
        missingFields = addFieldIfMissing(missingFields, eventId, "eventId");
        missingFields = addFieldIfMissing(missingFields, logEntryId, "logEntryId");
        missingFields = addFieldIfMissing(missingFields, sequenceId, "sequenceId");
        missingFields = addFieldIfMissing(missingFields, userAgent, "userAgent");
        missingFields = addFieldIfMissing(missingFields, categories, "categories");
        missingFields = addFieldIfMissing(missingFields, entities, "entities");
        missingFields = addFieldIfMissing(missingFields, users, "users");
        missingFields = addFieldIfMissing(missingFields, origins, "origins");
        missingFields = addFieldIfMissing(missingFields, sourceOrigin, "sourceOrigin");
        missingFields = addFieldIfMissing(missingFields, requestParams, "requestParams");
        missingFields = addFieldIfMissing(missingFields, requestFields, "requestFields");
        missingFields = addFieldIfMissing(missingFields, resultParams, "resultParams");
        missingFields = addFieldIfMissing(missingFields, resultFields, "resultFields");
        missingFields = addFieldIfMissing(missingFields, time, "time");
        missingFields = addFieldIfMissing(missingFields, uid, "uid");
        missingFields = addFieldIfMissing(missingFields, sid, "sid");
        missingFields = addFieldIfMissing(missingFields, tokenId, "tokenId");
        missingFields = addFieldIfMissing(missingFields, orgId, "orgId");
        missingFields = addFieldIfMissing(missingFields, traceId, "traceId");
        missingFields = addFieldIfMissing(missingFields, origin, "origin");
        missingFields = addFieldIfMissing(missingFields, name, "name");
        missingFields = addFieldIfMissing(missingFields, result, "result");
        // A non-null list means at least one name was added, so the throw happens only when
        // something is really missing.
        if (missingFields != null) {
            // The field names go in as a SafeArg, marking them as safe to log, and the message
            // stays constant. Only names are reported, never values.
            throw new SafeIllegalArgumentException("Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Threads one accumulator through all the checks. The caller must store the return value,
     * because the list may be created inside this call.
     */
    private static List<String> addFieldIfMissing(List<String> prev, Object fieldValue, String fieldName) {
        List<String> missingFields = prev;
        // Only null counts as missing. An empty string, an empty Optional or an empty collection
        // passes.
        if (fieldValue == null) {
            if (missingFields == null) {
                // Created on the first missing field with room for all 32 field names, so the list
                // never has to grow even when every field is missing.
                missingFields = new ArrayList<>(32);
            }
            missingFields.add(fieldName);
        }
        return missingFields;
    }

    /**
     * Each call returns a fresh, empty builder. Builders can't be reused, so one is needed for
     * each object built.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Lets Jackson skip JSON keys that have no matching setter instead of failing, so input
     * carrying extra properties still deserializes.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        /**
         * Set by build(). Every later setter call, and a second build() call, fails the state
         * check in checkNotBuilt.
         */
        boolean _buildInvoked;

        private String type;

        private String deployment;

        private String host;

        private String product;

        private String productVersion;

        /**
         * Optional fields start empty, so leaving them unset is valid and never reported as
         * missing.
         */
        private Optional<String> stack = Optional.empty();

        private Optional<String> service = Optional.empty();

        private Optional<String> environment = Optional.empty();

        private AuditProducer producerType;

        /**
         * Collections start empty and mutable, so the single-element add methods work without
         * first calling the bulk setter.
         */
        private List<Organization> organizations = ConjureCollections.newList();

        private UUID eventId;

        private Optional<UUID> logEntryId = Optional.empty();

        private OptionalInt sequenceId = OptionalInt.empty();

        private Optional<String> userAgent = Optional.empty();

        private List<String> categories = ConjureCollections.newList();

        private List<Object> entities = ConjureCollections.newList();

        private List<ContextualizedUser> users = ConjureCollections.newList();

        private List<String> origins = ConjureCollections.newList();

        private Optional<String> sourceOrigin = Optional.empty();

        /**
         * LinkedHashMap keeps insertion order, and the built object's map view shows that same
         * order.
         */
        private Map<String, SensitivityTaggedValue> requestParams = new LinkedHashMap<>();

        private Map<String, Object> requestFields = new LinkedHashMap<>();

        private Map<String, SensitivityTaggedValue> resultParams = new LinkedHashMap<>();

        private Map<String, Object> resultFields = new LinkedHashMap<>();

        /**
         * Has no default and must be set before build().
         */
        private OffsetDateTime time;

        private Optional<UserId> uid = Optional.empty();

        private Optional<SessionId> sid = Optional.empty();

        private Optional<TokenId> tokenId = Optional.empty();

        private Optional<OrganizationId> orgId = Optional.empty();

        private Optional<TraceId> traceId = Optional.empty();

        private Optional<String> origin = Optional.empty();

        private String name;

        private AuditResult result;

        /**
         * Private so that builder() is the only entry point in code. Jackson still instantiates it
         * for deserialization through the class annotation.
         */
        private Builder() {}

        /**
         * Copies every field of an existing instance by going through the public setters, so each
         * value gets the same checks and collection handling as a direct call. Values already set
         * on this builder are replaced, not merged.
         */
        public Builder from(AuditLogV3 other) {
            // Checked here as well as in each setter, so a used builder fails before any copying
            // starts.
            checkNotBuilt();
            type(other.getType());
            deployment(other.getDeployment());
            host(other.getHost());
            product(other.getProduct());
            productVersion(other.getProductVersion());
            stack(other.getStack());
            service(other.getService());
            environment(other.getEnvironment());
            producerType(other.getProducerType());
            // Goes through the Iterable overload, which replaces the builder's list, so the copy
            // has its own mutable list rather than the source's unmodifiable view.
            organizations(other.getOrganizations());
            eventId(other.getEventId());
            logEntryId(other.getLogEntryId());
            sequenceId(other.getSequenceId());
            userAgent(other.getUserAgent());
            categories(other.getCategories());
            entities(other.getEntities());
            users(other.getUsers());
            origins(other.getOrigins());
            sourceOrigin(other.getSourceOrigin());
            // Calls the deprecated map setter on purpose so that copies keep the legacy params.
            // Omitting it would silently drop them from the copy.
            requestParams(other.getRequestParams());
            requestFields(other.getRequestFields());
            resultParams(other.getResultParams());
            resultFields(other.getResultFields());
            time(other.getTime());
            uid(other.getUid());
            sid(other.getSid());
            tokenId(other.getTokenId());
            orgId(other.getOrgId());
            traceId(other.getTraceId());
            origin(other.getOrigin());
            name(other.getName());
            result(other.getResult());
            return this;
        }

        /**
         * Each setter checks the builder lock first and then rejects null with a
         * NullPointerException. Clearing a required field is therefore impossible, and calling a
         * setter again overwrites the earlier value.
         */
        @JsonSetter("type")
        public Builder type(@Nonnull String type) {
            checkNotBuilt();
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
            return this;
        }

        @JsonSetter("deployment")
        public Builder deployment(@Nonnull String deployment) {
            checkNotBuilt();
            this.deployment = Preconditions.checkNotNull(deployment, "deployment cannot be null");
            return this;
        }

        @JsonSetter("host")
        public Builder host(@Nonnull String host) {
            checkNotBuilt();
            this.host = Preconditions.checkNotNull(host, "host cannot be null");
            return this;
        }

        @JsonSetter("product")
        public Builder product(@Nonnull String product) {
            checkNotBuilt();
            this.product = Preconditions.checkNotNull(product, "product cannot be null");
            return this;
        }

        @JsonSetter("productVersion")
        public Builder productVersion(@Nonnull String productVersion) {
            checkNotBuilt();
            this.productVersion = Preconditions.checkNotNull(productVersion, "productVersion cannot be null");
            return this;
        }

        /**
         * nulls = Nulls.SKIP makes Jackson ignore an explicit JSON null for this key, so the field
         * stays at its empty default instead of this method receiving null.
         */
        @JsonSetter(value = "stack", nulls = Nulls.SKIP)
        public Builder stack(@Nonnull Optional<String> stack) {
            checkNotBuilt();
            this.stack = Preconditions.checkNotNull(stack, "stack cannot be null");
            return this;
        }

        /**
         * Convenience overload that wraps a present value. A null argument is rejected rather than
         * turned into an empty Optional; to clear the field, pass Optional.empty() to the other
         * overload.
         */
        public Builder stack(@Nonnull String stack) {
            checkNotBuilt();
            this.stack = Optional.of(Preconditions.checkNotNull(stack, "stack cannot be null"));
            return this;
        }

        @JsonSetter(value = "service", nulls = Nulls.SKIP)
        public Builder service(@Nonnull Optional<String> service) {
            checkNotBuilt();
            this.service = Preconditions.checkNotNull(service, "service cannot be null");
            return this;
        }

        public Builder service(@Nonnull String service) {
            checkNotBuilt();
            this.service = Optional.of(Preconditions.checkNotNull(service, "service cannot be null"));
            return this;
        }

        @JsonSetter(value = "environment", nulls = Nulls.SKIP)
        public Builder environment(@Nonnull Optional<String> environment) {
            checkNotBuilt();
            this.environment = Preconditions.checkNotNull(environment, "environment cannot be null");
            return this;
        }

        public Builder environment(@Nonnull String environment) {
            checkNotBuilt();
            this.environment = Optional.of(Preconditions.checkNotNull(environment, "environment cannot be null"));
            return this;
        }

        @JsonSetter("producerType")
        public Builder producerType(@Nonnull AuditProducer producerType) {
            checkNotBuilt();
            this.producerType = Preconditions.checkNotNull(producerType, "producerType cannot be null");
            return this;
        }

        /**
         * Replaces the whole list with a new one built from the Iterable, discarding anything
         * added before. A JSON null is skipped and keeps the current list.
         */
        @JsonSetter(value = "organizations", nulls = Nulls.SKIP)
        public Builder organizations(@Nonnull Iterable<Organization> organizations) {
            checkNotBuilt();
            this.organizations = ConjureCollections.newList(Preconditions.checkNotNull(organizations, "organizations cannot be null"));
            return this;
        }

        /**
         * Appends to the list already held, so it can be combined with earlier single-element
         * calls or an earlier replacement.
         */
        public Builder addAllOrganizations(@Nonnull Iterable<Organization> organizations) {
            checkNotBuilt();
            ConjureCollections.addAll(this.organizations, Preconditions.checkNotNull(organizations, "organizations cannot be null"));
            return this;
        }

        /**
         * Appends one element. Unlike the Iterable overloads, this path has no null check on its
         * argument.
         */
        public Builder organizations(Organization organizations) {
            checkNotBuilt();
            this.organizations.add(organizations);
            return this;
        }

        @JsonSetter("eventId")
        public Builder eventId(@Nonnull UUID eventId) {
            checkNotBuilt();
            this.eventId = Preconditions.checkNotNull(eventId, "eventId cannot be null");
            return this;
        }

        @JsonSetter(value = "logEntryId", nulls = Nulls.SKIP)
        public Builder logEntryId(@Nonnull Optional<UUID> logEntryId) {
            checkNotBuilt();
            this.logEntryId = Preconditions.checkNotNull(logEntryId, "logEntryId cannot be null");
            return this;
        }

        public Builder logEntryId(@Nonnull UUID logEntryId) {
            checkNotBuilt();
            this.logEntryId = Optional.of(Preconditions.checkNotNull(logEntryId, "logEntryId cannot be null"));
            return this;
        }

        /**
         * Jackson uses this overload for the JSON key; the int overload below is only for callers
         * in code.
         */
        @JsonSetter(value = "sequenceId", nulls = Nulls.SKIP)
        public Builder sequenceId(@Nonnull OptionalInt sequenceId) {
            checkNotBuilt();
            this.sequenceId = Preconditions.checkNotNull(sequenceId, "sequenceId cannot be null");
            return this;
        }

        /**
         * Any int is wrapped as present; there is no range check. For example, sequenceId(0) gives
         * OptionalInt.of(0), which is not the same as empty.
         */
        public Builder sequenceId(int sequenceId) {
            checkNotBuilt();
            this.sequenceId = OptionalInt.of(sequenceId);
            return this;
        }

        @JsonSetter(value = "userAgent", nulls = Nulls.SKIP)
        public Builder userAgent(@Nonnull Optional<String> userAgent) {
            checkNotBuilt();
            this.userAgent = Preconditions.checkNotNull(userAgent, "userAgent cannot be null");
            return this;
        }

        public Builder userAgent(@Nonnull String userAgent) {
            checkNotBuilt();
            this.userAgent = Optional.of(Preconditions.checkNotNull(userAgent, "userAgent cannot be null"));
            return this;
        }

        @JsonSetter(value = "categories", nulls = Nulls.SKIP)
        public Builder categories(@Nonnull Iterable<String> categories) {
            checkNotBuilt();
            this.categories = ConjureCollections.newList(Preconditions.checkNotNull(categories, "categories cannot be null"));
            return this;
        }

        public Builder addAllCategories(@Nonnull Iterable<String> categories) {
            checkNotBuilt();
            ConjureCollections.addAll(this.categories, Preconditions.checkNotNull(categories, "categories cannot be null"));
            return this;
        }

        public Builder categories(String categories) {
            checkNotBuilt();
            this.categories.add(categories);
            return this;
        }

        /**
         * Takes Iterable<?> so lists of any element type can be passed. Each element is stored as
         * a plain Object.
         */
        @JsonSetter(value = "entities", nulls = Nulls.SKIP)
        public Builder entities(@Nonnull Iterable<?> entities) {
            checkNotBuilt();
            this.entities = ConjureCollections.newList(Preconditions.checkNotNull(entities, "entities cannot be null"));
            return this;
        }

        public Builder addAllEntities(@Nonnull Iterable<?> entities) {
            checkNotBuilt();
            ConjureCollections.addAll(this.entities, Preconditions.checkNotNull(entities, "entities cannot be null"));
            return this;
        }

        /**
         * Appends a single object of any type. A list passed here is added as one element, not
         * expanded.
         */
        public Builder entities(Object entities) {
            checkNotBuilt();
            this.entities.add(entities);
            return this;
        }

        @JsonSetter(value = "users", nulls = Nulls.SKIP)
        public Builder users(@Nonnull Iterable<ContextualizedUser> users) {
            checkNotBuilt();
            this.users = ConjureCollections.newList(Preconditions.checkNotNull(users, "users cannot be null"));
            return this;
        }

        public Builder addAllUsers(@Nonnull Iterable<ContextualizedUser> users) {
            checkNotBuilt();
            ConjureCollections.addAll(this.users, Preconditions.checkNotNull(users, "users cannot be null"));
            return this;
        }

        public Builder users(ContextualizedUser users) {
            checkNotBuilt();
            this.users.add(users);
            return this;
        }

        @JsonSetter(value = "origins", nulls = Nulls.SKIP)
        public Builder origins(@Nonnull Iterable<String> origins) {
            checkNotBuilt();
            this.origins = ConjureCollections.newList(Preconditions.checkNotNull(origins, "origins cannot be null"));
            return this;
        }

        public Builder addAllOrigins(@Nonnull Iterable<String> origins) {
            checkNotBuilt();
            ConjureCollections.addAll(this.origins, Preconditions.checkNotNull(origins, "origins cannot be null"));
            return this;
        }

        public Builder origins(String origins) {
            checkNotBuilt();
            this.origins.add(origins);
            return this;
        }

        @JsonSetter(value = "sourceOrigin", nulls = Nulls.SKIP)
        public Builder sourceOrigin(@Nonnull Optional<String> sourceOrigin) {
            checkNotBuilt();
            this.sourceOrigin = Preconditions.checkNotNull(sourceOrigin, "sourceOrigin cannot be null");
            return this;
        }

        public Builder sourceOrigin(@Nonnull String sourceOrigin) {
            checkNotBuilt();
            this.sourceOrigin = Optional.of(Preconditions.checkNotNull(sourceOrigin, "sourceOrigin cannot be null"));
            return this;
        }

        /**
         * Deprecated like its getter, but still the setter Jackson uses for the requestParams key.
         */
        @Deprecated
        @JsonSetter(value = "requestParams", nulls = Nulls.SKIP)
        public Builder requestParams(@Nonnull Map<String, SensitivityTaggedValue> requestParams) {
            checkNotBuilt();
            // Copies the given map into a new LinkedHashMap. Later changes to the caller's map do
            // not reach the builder, and the copy keeps the caller's iteration order.
            this.requestParams = new LinkedHashMap<>(Preconditions.checkNotNull(requestParams, "requestParams cannot be null"));
            return this;
        }

        @Deprecated
        public Builder putAllRequestParams(@Nonnull Map<String, SensitivityTaggedValue> requestParams) {
            checkNotBuilt();
            // Merges into the current map. A key that is already present gets the new value.
            this.requestParams.putAll(Preconditions.checkNotNull(requestParams, "requestParams cannot be null"));
            return this;
        }

        @Deprecated
        public Builder requestParams(String key, SensitivityTaggedValue value) {
            checkNotBuilt();
            this.requestParams.put(key, value);
            return this;
        }

        @JsonSetter(value = "requestFields", nulls = Nulls.SKIP)
        public Builder requestFields(@Nonnull Map<String, Object> requestFields) {
            checkNotBuilt();
            // Replaces the map with a copy. Values are untyped Objects and are not inspected here.
            this.requestFields = new LinkedHashMap<>(Preconditions.checkNotNull(requestFields, "requestFields cannot be null"));
            return this;
        }

        public Builder putAllRequestFields(@Nonnull Map<String, Object> requestFields) {
            checkNotBuilt();
            this.requestFields.putAll(Preconditions.checkNotNull(requestFields, "requestFields cannot be null"));
            return this;
        }

        /**
         * Adds or overwrites one entry in insertion order, with no check for null keys or values.
         */
        public Builder requestFields(String key, Object value) {
            checkNotBuilt();
            this.requestFields.put(key, value);
            return this;
        }

        @Deprecated
        @JsonSetter(value = "resultParams", nulls = Nulls.SKIP)
        public Builder resultParams(@Nonnull Map<String, SensitivityTaggedValue> resultParams) {
            checkNotBuilt();
            this.resultParams = new LinkedHashMap<>(Preconditions.checkNotNull(resultParams, "resultParams cannot be null"));
            return this;
        }

        @Deprecated
        public Builder putAllResultParams(@Nonnull Map<String, SensitivityTaggedValue> resultParams) {
            checkNotBuilt();
            this.resultParams.putAll(Preconditions.checkNotNull(resultParams, "resultParams cannot be null"));
            return this;
        }

        @Deprecated
        public Builder resultParams(String key, SensitivityTaggedValue value) {
            checkNotBuilt();
            this.resultParams.put(key, value);
            return this;
        }

        @JsonSetter(value = "resultFields", nulls = Nulls.SKIP)
        public Builder resultFields(@Nonnull Map<String, Object> resultFields) {
            checkNotBuilt();
            this.resultFields = new LinkedHashMap<>(Preconditions.checkNotNull(resultFields, "resultFields cannot be null"));
            return this;
        }

        public Builder putAllResultFields(@Nonnull Map<String, Object> resultFields) {
            checkNotBuilt();
            this.resultFields.putAll(Preconditions.checkNotNull(resultFields, "resultFields cannot be null"));
            return this;
        }

        public Builder resultFields(String key, Object value) {
            checkNotBuilt();
            this.resultFields.put(key, value);
            return this;
        }

        /**
         * Stored with whatever offset it arrives with. The offset is kept for output, while
         * equality and hashing use only the instant.
         */
        @JsonSetter("time")
        public Builder time(@Nonnull OffsetDateTime time) {
            checkNotBuilt();
            this.time = Preconditions.checkNotNull(time, "time cannot be null");
            return this;
        }

        @JsonSetter(value = "uid", nulls = Nulls.SKIP)
        public Builder uid(@Nonnull Optional<UserId> uid) {
            checkNotBuilt();
            this.uid = Preconditions.checkNotNull(uid, "uid cannot be null");
            return this;
        }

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

        @CheckReturnValue
        public AuditLogV3 build() {
            // The check comes before the flag is set, so a second build() call fails instead of
            // creating a second object that shares the same collections.
            checkNotBuilt();
            // Set before the constructor runs. If validation then throws, the builder is still
            // marked as used and cannot be fixed and rebuilt.
            _buildInvoked = true;
            // Passes the builder's own collections without copying. The constructor wraps them in
            // views, and the builder lock stops them from changing afterward.
            return new AuditLogV3(type, deployment, host, product, productVersion, stack, service, environment, producerType, organizations, eventId, logEntryId, sequenceId, userAgent, categories, entities, users, origins, sourceOrigin, requestParams, requestFields, resultParams, resultFields, time, uid, sid, tokenId, orgId, traceId, origin, name, result);
        }

        /**
         * Shared guard called first by every mutator and by build(), so no builder state changes
         * once an object has been built from it.
         */
        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

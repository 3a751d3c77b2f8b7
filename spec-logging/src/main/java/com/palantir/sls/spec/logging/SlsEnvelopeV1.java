/*
 * Holds one immutable log envelope whose fifteen fields are all required, created either through
 * the nested Builder or by Jackson, which the class-level annotation routes through that same
 * Builder. Each setter rejects null, build() may run only once, and the private constructor runs
 * validateFields so that no instance exists with an unset field. A failure names every missing
 * field at once rather than only the first. Equality and hashing cover all fields, with the hash
 * computed on first use and cached in memoizedHashCode, which equalTo also reads to reject unequal
 * pairs early.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonDeserialize(builder = SlsEnvelopeV1.Builder.class)
public final class SlsEnvelopeV1 {
    private final String type;

    private final String deployment;

    private final String environment;

    private final String environmentId;

    private final String host;

    private final String nodeId;

    private final String service;

    private final String serviceId;

    private final String stack;

    private final String stackId;

    private final String product;

    private final String productVersion;

    /**
     * Typed as Object, so the payload's equality, hash and string form come entirely from whatever
     * object was supplied, or from whatever Jackson bound the JSON value to.
     */
    private final Object payload;

    private final String apolloEntityId;

    private final String apolloEnvironmentId;

    /**
     * Cache for hashCode(), where zero means not yet computed. It is neither final nor volatile; a
     * thread that still sees zero simply recomputes the same value, because the fields it derives
     * from never change.
     */
    private int memoizedHashCode;

    private SlsEnvelopeV1(
            String type,
            String deployment,
            String environment,
            String environmentId,
            String host,
            String nodeId,
            String service,
            String serviceId,
            String stack,
            String stackId,
            String product,
            String productVersion,
            Object payload,
            String apolloEntityId,
            String apolloEnvironmentId) {
        // Validation runs before any assignment, so a bad call throws before a half-filled object
        // exists. The builder passes its raw fields, which are null for any setter never called.
        validateFields(
                type,
                deployment,
                environment,
                environmentId,
                host,
                nodeId,
                service,
                serviceId,
                stack,
                stackId,
                product,
                productVersion,
                payload,
                apolloEntityId,
                apolloEnvironmentId);
        this.type = type;
        this.deployment = deployment;
        this.environment = environment;
        this.environmentId = environmentId;
        this.host = host;
        this.nodeId = nodeId;
        this.service = service;
        this.serviceId = serviceId;
        this.stack = stack;
        this.stackId = stackId;
        this.product = product;
        this.productVersion = productVersion;
        this.payload = payload;
        this.apolloEntityId = apolloEntityId;
        this.apolloEnvironmentId = apolloEnvironmentId;
    }

    @JsonProperty("type")

    public String getType() {
        return type;
    }

    @JsonProperty("deployment")

    public String getDeployment() {
        return deployment;
    }

    @JsonProperty("environment")

    public String getEnvironment() {
        return environment;
    }

    @JsonProperty("environmentId")

    public String getEnvironmentId() {
        return environmentId;
    }

    @JsonProperty("host")

    public String getHost() {
        return host;
    }

    @JsonProperty("nodeId")

    public String getNodeId() {
        return nodeId;
    }

    @JsonProperty("service")

    public String getService() {
        return service;
    }

    @JsonProperty("serviceId")

    public String getServiceId() {
        return serviceId;
    }

    @JsonProperty("stack")

    public String getStack() {
        return stack;
    }

    @JsonProperty("stackId")

    public String getStackId() {
        return stackId;
    }

    @JsonProperty("product")

    public String getProduct() {
        return product;
    }

    @JsonProperty("productVersion")

    public String getProductVersion() {
        return productVersion;
    }

    @JsonProperty("payload")

    public Object getPayload() {
        return payload;
    }

    @JsonProperty("apolloEntityId")

    public String getApolloEntityId() {
        return apolloEntityId;
    }

    @JsonProperty("apolloEnvironmentId")

    public String getApolloEnvironmentId() {
        return apolloEnvironmentId;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // The identity shortcut comes first, and instanceof also makes a null argument return
        // false.
        return this == other
                || (other instanceof SlsEnvelopeV1 && equalTo((SlsEnvelopeV1) other));
    }

    private boolean equalTo(SlsEnvelopeV1 other) {
        // Differing cached hash codes mean the objects cannot be equal.
        if (memoizedHashCode != 0 && other.memoizedHashCode != 0 && memoizedHashCode != other.memoizedHashCode) {
            return false;
        }
        // No null checks are needed because the constructor guarantees every field is non-null.
        // Comparison follows declaration order and stops at the first differing field.
        return type.equals(other.type)
                && deployment.equals(other.deployment)
                && environment.equals(other.environment)
                && environmentId.equals(other.environmentId)
                && host.equals(other.host)
                && nodeId.equals(other.nodeId)
                && service.equals(other.service)
                && serviceId.equals(other.serviceId)
                && stack.equals(other.stack)
                && stackId.equals(other.stackId)
                && product.equals(other.product)
                && productVersion.equals(other.productVersion)
                && payload.equals(other.payload)
                && apolloEntityId.equals(other.apolloEntityId)
                && apolloEnvironmentId.equals(other.apolloEnvironmentId);
    }

    @Override
    public int hashCode() {
        // A local copy, so the cached field is read once per call.
        int result = memoizedHashCode;
        if (result == 0) {
            // Folds every field with multiplier 31 in declaration order, wrapping on int overflow.
            // For example, if type hashed to 5 and deployment to 2, h goes 1 → 31·1+5 = 36 →
            // 31·36+2 = 1118 before the next field.
            int h = 1;
            h = 31 * h + type.hashCode();
            h = 31 * h + deployment.hashCode();
            h = 31 * h + environment.hashCode();
            h = 31 * h + environmentId.hashCode();
            h = 31 * h + host.hashCode();
            h = 31 * h + nodeId.hashCode();
            h = 31 * h + service.hashCode();
            h = 31 * h + serviceId.hashCode();
            h = 31 * h + stack.hashCode();
            h = 31 * h + stackId.hashCode();
            h = 31 * h + product.hashCode();
            h = 31 * h + productVersion.hashCode();
            h = 31 * h + payload.hashCode();
            h = 31 * h + apolloEntityId.hashCode();
            h = 31 * h + apolloEnvironmentId.hashCode();
            result = h;
            // Stored only after the full fold, so the cache never holds a partial value. A total
            // that happens to be 0 is indistinguishable from "not computed" and is recomputed on
            // every call.
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        // Concatenates every field, including the full payload, as "name: value" pairs in
        // declaration order.
        return "SlsEnvelopeV1{"
                + "type: " + type
                + ", deployment: " + deployment
                + ", environment: " + environment
                + ", environmentId: " + environmentId
                + ", host: " + host
                + ", nodeId: " + nodeId
                + ", service: " + service
                + ", serviceId: " + serviceId
                + ", stack: " + stack
                + ", stackId: " + stackId
                + ", product: " + product
                + ", productVersion: " + productVersion
                + ", payload: " + payload
                + ", apolloEntityId: " + apolloEntityId
                + ", apolloEnvironmentId: " + apolloEnvironmentId
                + "}";
    }

    private static void validateFields(
            String type,
            String deployment,
            String environment,
            String environmentId,
            String host,
            String nodeId,
            String service,
            String serviceId,
            String stack,
            String stackId,
            String product,
            String productVersion,
            Object payload,
            String apolloEntityId,
            String apolloEnvironmentId) {
        // Starts as null so that the all-present case allocates no list; addFieldIfMissing creates
        // the list on the first null it meets.
        List<String> missingFields = null;
        // Checks run in declaration order, so the reported list follows that order. For example,
        // with host and stack unset, missingFields ends as [host, stack].
        missingFields = addFieldIfMissing(missingFields, type, "type");
        missingFields = addFieldIfMissing(missingFields, deployment, "deployment");
        missingFields = addFieldIfMissing(missingFields, environment, "environment");
        missingFields = addFieldIfMissing(missingFields, environmentId, "environmentId");
        missingFields = addFieldIfMissing(missingFields, host, "host");
        missingFields = addFieldIfMissing(missingFields, nodeId, "nodeId");
        missingFields = addFieldIfMissing(missingFields, service, "service");
        missingFields = addFieldIfMissing(missingFields, serviceId, "serviceId");
        missingFields = addFieldIfMissing(missingFields, stack, "stack");
        missingFields = addFieldIfMissing(missingFields, stackId, "stackId");
        missingFields = addFieldIfMissing(missingFields, product, "product");
        missingFields = addFieldIfMissing(missingFields, productVersion, "productVersion");
        missingFields = addFieldIfMissing(missingFields, payload, "payload");
        missingFields = addFieldIfMissing(missingFields, apolloEntityId, "apolloEntityId");
        missingFields = addFieldIfMissing(missingFields, apolloEnvironmentId, "apolloEnvironmentId");
        // One exception reports all missing fields together, with the list attached as a SafeArg
        // named missingFields rather than written into the message text.
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Returns prev unchanged when the value is present. Otherwise it appends fieldName to prev, or
     * to a new list if prev is null, and returns that list, so callers must reassign the result as
     * validateFields does.
     */
    private static List<String> addFieldIfMissing(List<String> prev, Object fieldValue, String fieldName) {
        List<String> missingFields = prev;
        if (fieldValue == null) {
            if (missingFields == null) {
                // Capacity 15 equals the number of fields, the most that can be missing.
                missingFields = new ArrayList<>(15);
            }
            missingFields.add(fieldName);
        }
        return missingFields;
    }

    /**
     * Each call returns a fresh builder in which every field is null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unknown JSON properties are skipped rather than failing deserialization, so input that
     * carries extra keys still builds.
     */
    @JsonIgnoreProperties(
            ignoreUnknown = true)
    public static final class Builder {
        /**
         * Builder fields stay null until their setter runs. build() passes any null on to the
         * constructor, which reports that field as missing.
         */
        private String type;

        private String deployment;

        private String environment;

        private String environmentId;

        private String host;

        private String nodeId;

        private String service;

        private String serviceId;

        private String stack;

        private String stackId;

        private String product;

        private String productVersion;

        private Object payload;

        private String apolloEntityId;

        private String apolloEnvironmentId;

        private Builder() {}

        /**
         * Overwrites every field with the values of an existing envelope. The source's fields are
         * never null, so none of these setter calls can fail on null, and single fields can then
         * be changed before build().
         */
        public Builder from(SlsEnvelopeV1 other) {
            checkNotBuilt();
            type(other.getType());
            deployment(other.getDeployment());
            environment(other.getEnvironment());
            environmentId(other.getEnvironmentId());
            host(other.getHost());
            nodeId(other.getNodeId());
            service(other.getService());
            serviceId(other.getServiceId());
            stack(other.getStack());
            stackId(other.getStackId());
            product(other.getProduct());
            productVersion(other.getProductVersion());
            payload(other.getPayload());
            apolloEntityId(other.getApolloEntityId());
            apolloEnvironmentId(other.getApolloEnvironmentId());
            return this;
        }

        /**
         * Every setter first checks that build() has not run, then rejects null, stores the value
         * and returns this for chaining. A later call overwrites an earlier value. A JSON null for
         * this property reaches the setter and is rejected the same way.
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

        @JsonSetter("environment")
        public Builder environment(@Nonnull String environment) {
            checkNotBuilt();
            this.environment = Preconditions.checkNotNull(environment, "environment cannot be null");
            return this;
        }

        @JsonSetter("environmentId")
        public Builder environmentId(@Nonnull String environmentId) {
            checkNotBuilt();
            this.environmentId = Preconditions.checkNotNull(environmentId, "environmentId cannot be null");
            return this;
        }

        @JsonSetter("host")
        public Builder host(@Nonnull String host) {
            checkNotBuilt();
            this.host = Preconditions.checkNotNull(host, "host cannot be null");
            return this;
        }

        @JsonSetter("nodeId")
        public Builder nodeId(@Nonnull String nodeId) {
            checkNotBuilt();
            this.nodeId = Preconditions.checkNotNull(nodeId, "nodeId cannot be null");
            return this;
        }

        @JsonSetter("service")
        public Builder service(@Nonnull String service) {
            checkNotBuilt();
            this.service = Preconditions.checkNotNull(service, "service cannot be null");
            return this;
        }

        @JsonSetter("serviceId")
        public Builder serviceId(@Nonnull String serviceId) {
            checkNotBuilt();
            this.serviceId = Preconditions.checkNotNull(serviceId, "serviceId cannot be null");
            return this;
        }

        @JsonSetter("stack")
        public Builder stack(@Nonnull String stack) {
            checkNotBuilt();
            this.stack = Preconditions.checkNotNull(stack, "stack cannot be null");
            return this;
        }

        @JsonSetter("stackId")
        public Builder stackId(@Nonnull String stackId) {
            checkNotBuilt();
            this.stackId = Preconditions.checkNotNull(stackId, "stackId cannot be null");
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

        @JsonSetter("payload")
        public Builder payload(@Nonnull Object payload) {
            checkNotBuilt();
            this.payload = Preconditions.checkNotNull(payload, "payload cannot be null");
            return this;
        }

        @JsonSetter("apolloEntityId")
        public Builder apolloEntityId(@Nonnull String apolloEntityId) {
            checkNotBuilt();
            this.apolloEntityId = Preconditions.checkNotNull(apolloEntityId, "apolloEntityId cannot be null");
            return this;
        }

        @JsonSetter("apolloEnvironmentId")
        public Builder apolloEnvironmentId(@Nonnull String apolloEnvironmentId) {
            checkNotBuilt();
            this.apolloEnvironmentId =
                    Preconditions.checkNotNull(apolloEnvironmentId, "apolloEnvironmentId cannot be null");
            return this;
        }

        /**
         * Error Prone flags callers that discard the returned envelope.
         */
        @CheckReturnValue
        public SlsEnvelopeV1 build() {
            checkNotBuilt();
            // The flag is set before construction, so a build() that throws on missing fields
            // still uses up the builder. A retry then fails the state check instead of building.
            _buildInvoked = true;
            return new SlsEnvelopeV1(
                    type,
                    deployment,
                    environment,
                    environmentId,
                    host,
                    nodeId,
                    service,
                    serviceId,
                    stack,
                    stackId,
                    product,
                    productVersion,
                    payload,
                    apolloEntityId,
                    apolloEnvironmentId);
        }

        /**
         * Package-private rather than private; build() sets it once and nothing resets it.
         */
        boolean _buildInvoked;

        /**
         * Called first in every mutator and in build(), which makes a builder single-use: after
         * build(), any further call throws.
         */
        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

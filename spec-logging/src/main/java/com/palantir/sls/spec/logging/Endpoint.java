/*
 * Immutable record of a service name with optional IPv4 and IPv6 addresses, built through a
 * single-use Builder that Jackson also uses to read JSON. Only serviceName is required, and absent
 * addresses are left out of the JSON. Equality compares all three fields. hashCode caches its
 * value in memoizedHashCode, which equalTo also uses to reject unequal pairs early.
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
import javax.annotation.Nullable;

/**
 * The service, and the address of its host, that recorded a trace annotation.
 */
@JsonDeserialize(builder = Endpoint.Builder.class)
public final class Endpoint {
    private final String serviceName;

    private final Optional<String> ipv4;

    private final Optional<String> ipv6;

    /**
     * Zero means not yet computed; a hash that really is zero is simply recomputed on each call.
     */
    private int memoizedHashCode;

    private Endpoint(String serviceName, Optional<String> ipv4, Optional<String> ipv6) {
        validateFields(serviceName);
        this.serviceName = serviceName;
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
    }

    @JsonProperty("serviceName")
    public String getServiceName() {
        return serviceName;
    }

    @JsonProperty("ipv4")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getIpv4() {
        return ipv4;
    }

    @JsonProperty("ipv6")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getIpv6() {
        return ipv6;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof Endpoint && equalTo((Endpoint) other));
    }

    private boolean equalTo(Endpoint other) {
        // The cached hashes are compared only when both objects have computed theirs. Different
        // hashes prove inequality without comparing strings, while equal hashes still fall through
        // to the field checks.
        if (memoizedHashCode != 0 && other.memoizedHashCode != 0 && memoizedHashCode != other.memoizedHashCode) {
            return false;
        }
        return this.serviceName.equals(other.serviceName)
                && this.ipv4.equals(other.ipv4)
                && this.ipv6.equals(other.ipv6);
    }

    @Override
    public int hashCode() {
        int result = memoizedHashCode;
        if (result == 0) {
            // 31-based combination starting from 1, and Optional.empty() hashes to 0. An endpoint
            // named "a" with no addresses gets ((31 + 97) * 31 + 0) * 31 + 0 = 123008.
            int hash = 1;
            hash = 31 * hash + serviceName.hashCode();
            hash = 31 * hash + ipv4.hashCode();
            hash = 31 * hash + ipv6.hashCode();
            result = hash;
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Endpoint{serviceName: " + serviceName + ", ipv4: " + ipv4 + ", ipv6: " + ipv6 + "}";
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(String serviceName) {
        // Only serviceName can be missing, since the builder starts both addresses as empty
        // Optionals.
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, serviceName, "serviceName");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    private static List<String> addFieldIfMissing(List<String> prev, Object value, String fieldName) {
        List<String> missingFields = prev;
        if (value == null) {
            if (missingFields == null) {
                // Capacity 1 matches the single required field.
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
        private String serviceName;

        /**
         * Defaults to empty, so an endpoint built without addresses holds empty Optionals, never
         * null.
         */
        private Optional<String> ipv4 = Optional.empty();

        private Optional<String> ipv6 = Optional.empty();

        boolean _buildInvoked;

        private Builder() {}

        @JsonSetter("serviceName")
        public Builder serviceName(@Nonnull String serviceName) {
            checkNotBuilt();
            this.serviceName = Preconditions.checkNotNull(serviceName, "serviceName cannot be null");
            return this;
        }

        /**
         * A JSON null is skipped and the address stays empty; a non-null string is wrapped in an
         * Optional.
         */
        @JsonSetter(value = "ipv4", nulls = Nulls.SKIP)
        public Builder ipv4(@Nonnull String ipv4) {
            checkNotBuilt();
            this.ipv4 = Optional.of(Preconditions.checkNotNull(ipv4, "ipv4 cannot be null"));
            return this;
        }

        @JsonSetter(value = "ipv6", nulls = Nulls.SKIP)
        public Builder ipv6(@Nonnull String ipv6) {
            checkNotBuilt();
            this.ipv6 = Optional.of(Preconditions.checkNotNull(ipv6, "ipv6 cannot be null"));
            return this;
        }

        @CheckReturnValue
        public Endpoint build() {
            // A second build, or any setter after build, throws, so each builder yields one
            // endpoint.
            checkNotBuilt();
            _buildInvoked = true;
            return new Endpoint(serviceName, ipv4, ipv6);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

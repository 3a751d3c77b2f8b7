/*
 * Holds a single required payload of any type, compared by value. The nested Builder sets the
 * payload and build passes it once to the private constructor, which rejects a null payload.
 * hashCode computes its result once and caches it, and equals uses the cached hashes of both sides
 * to reject unequal pairs cheaply before comparing payloads.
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

/**
 * A value tagged with its sensitivity.
 */
@JsonDeserialize(builder = SensitivityTaggedValue.Builder.class)
public final class SensitivityTaggedValue {
    private final Object payload;

    /**
     * Zero means not yet computed. If the computed hash is itself 0 (payload hash -31), it is
     * recomputed on each call.
     */
    private int memoizedHashCode;

    private SensitivityTaggedValue(Object payload) {
        validateFields(payload);
        this.payload = payload;
    }

    @JsonProperty("payload")
    public Object getPayload() {
        return payload;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof SensitivityTaggedValue && equalTo((SensitivityTaggedValue) other));
    }

    private boolean equalTo(SensitivityTaggedValue other) {
        // Only when both hashes are cached and differ are the payloads known to be unequal, since
        // equal payloads give equal hashes; otherwise payload.equals decides.
        if (memoizedHashCode != 0 && other.memoizedHashCode != 0 && memoizedHashCode != other.memoizedHashCode) {
            return false;
        }
        return this.payload.equals(other.payload);
    }

    @Override
    public int hashCode() {
        int result = memoizedHashCode;
        if (result == 0) {
            int hash = 1;
            // E.g. a payload with hash 97 gives 31 * 1 + 97 = 128, which is cached for later
            // calls.
            hash = 31 * hash + payload.hashCode();
            result = hash;
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        // Puts the payload's own toString into the text, so printing this record shows the
        // payload.
        return "SensitivityTaggedValue{payload: " + payload + "}";
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(Object payload) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, payload, "payload");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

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
        private Object payload;

        boolean _buildInvoked;

        private Builder() {}

        @JsonSetter("payload")
        public Builder payload(@Nonnull Object payload) {
            checkNotBuilt();
            // Jackson passes a JSON null here as well, so it fails here rather than in
            // validateFields.
            this.payload = Preconditions.checkNotNull(payload, "payload cannot be null");
            return this;
        }

        @CheckReturnValue
        public SensitivityTaggedValue build() {
            checkNotBuilt();
            _buildInvoked = true;
            return new SensitivityTaggedValue(payload);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

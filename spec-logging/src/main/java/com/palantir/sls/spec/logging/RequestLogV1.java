/*
 * Holds a request log record with only a type and a time, both required. A Builder collects them
 * and build passes them once to the private constructor, which rejects either one missing. Jackson
 * writes the record through the two getters and reads it through the Builder.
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

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A request log.
 */
@JsonDeserialize(builder = RequestLogV1.Builder.class)
public final class RequestLogV1 {
    private final String type;

    private final OffsetDateTime time;

    private RequestLogV1(String type, OffsetDateTime time) {
        // Reports both names when both are missing: with neither set, the exception's
        // missingFields argument is [type, time].
        validateFields(type, time);
        this.type = type;
        this.time = time;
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
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(String type, OffsetDateTime time) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, type, "type");
        missingFields = addFieldIfMissing(missingFields, time, "time");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Allocates the list lazily, sized for the two required fields, so a complete record creates
     * no list.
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

    /**
     * Keys other than type and time in the JSON are ignored rather than rejected.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String type;

        private OffsetDateTime time;

        boolean _buildInvoked;

        private Builder() {}

        @JsonSetter("type")
        public Builder type(@Nonnull String type) {
            checkNotBuilt();
            this.type = Preconditions.checkNotNull(type, "type cannot be null");
            return this;
        }

        @JsonSetter("time")
        public Builder time(@Nonnull OffsetDateTime time) {
            checkNotBuilt();
            // A null time, whether from Java or from a JSON null, fails here at once instead of at
            // build.
            this.time = Preconditions.checkNotNull(time, "time cannot be null");
            return this;
        }

        @CheckReturnValue
        public RequestLogV1 build() {
            checkNotBuilt();
            // Set before the constructor validates, so a build that fails for a missing field
            // still ends this Builder's use.
            _buildInvoked = true;
            return new RequestLogV1(type, time);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

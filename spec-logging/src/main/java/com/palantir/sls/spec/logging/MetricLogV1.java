/*
 * Holds one metric log record as an immutable value that Jackson writes through the annotated
 * getters and reads through the nested Builder. A Builder collects fields and build passes them
 * once to the private constructor, which requires type, time, metricName and metricType and names
 * all missing ones in a single exception. The values and tags maps default to empty, so they are
 * always written, as {} when unset.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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

import javax.annotation.Nonnull;

/**
 * A metric log: the values of one metric at one time.
 */
@JsonDeserialize(builder = MetricLogV1.Builder.class)
public final class MetricLogV1 {
    private final String type;

    private final OffsetDateTime time;

    private final String metricName;

    private final String metricType;

    private final Map<String, Object> values;

    private final Map<String, String> tags;

    private MetricLogV1(String type, OffsetDateTime time, String metricName, String metricType, Map<String, Object> values, Map<String, String> tags) {
        // Checks all four required fields before assigning any; e.g. a Builder given only type and
        // time fails naming metricName and metricType.
        validateFields(type, time, metricName, metricType);
        this.type = type;
        this.time = time;
        this.metricName = metricName;
        this.metricType = metricType;
        // Wraps the Builder's maps directly. This is possible because the Builder's setters throw
        // after build, so they can no longer change what the record exposes.
        this.values = Collections.unmodifiableMap(values);
        this.tags = Collections.unmodifiableMap(tags);
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("time")
    public OffsetDateTime getTime() {
        return time;
    }

    @JsonProperty("metricName")
    public String getMetricName() {
        return metricName;
    }

    @JsonProperty("metricType")
    public String getMetricType() {
        return metricType;
    }

    @JsonProperty("values")
    public Map<String, Object> getValues() {
        return values;
    }

    @JsonProperty("tags")
    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * Collects every required field that is unset before throwing, so one exception names them all.
     */
    private static void validateFields(String type, OffsetDateTime time, String metricName, String metricType) {
        List<String> missingFields = null;
        missingFields = addFieldIfMissing(missingFields, type, "type");
        missingFields = addFieldIfMissing(missingFields, time, "time");
        missingFields = addFieldIfMissing(missingFields, metricName, "metricName");
        missingFields = addFieldIfMissing(missingFields, metricType, "metricType");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    /**
     * Creates the list only on the first missing field, with room for all four, so a complete
     * record allocates nothing here.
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
     * Lets Jackson build records from JSON that holds keys this type doesn't know; those keys are
     * dropped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String type;

        private OffsetDateTime time;

        private String metricName;

        private String metricType;

        private Map<String, Object> values = new LinkedHashMap<>();

        private Map<String, String> tags = new LinkedHashMap<>();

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
            this.time = Preconditions.checkNotNull(time, "time cannot be null");
            return this;
        }

        @JsonSetter("metricName")
        public Builder metricName(@Nonnull String metricName) {
            checkNotBuilt();
            this.metricName = Preconditions.checkNotNull(metricName, "metricName cannot be null");
            return this;
        }

        @JsonSetter("metricType")
        public Builder metricType(@Nonnull String metricType) {
            checkNotBuilt();
            this.metricType = Preconditions.checkNotNull(metricType, "metricType cannot be null");
            return this;
        }

        @JsonSetter(value = "values", nulls = Nulls.SKIP)
        public Builder values(@Nonnull Map<String, Object> values) {
            checkNotBuilt();
            // Copies the map and replaces any values set before. With Nulls.SKIP, a JSON null
            // keeps the empty default instead of throwing.
            this.values = new LinkedHashMap<String, Object>(Preconditions.checkNotNull(values, "values cannot be null"));
            return this;
        }

        @JsonSetter(value = "tags", nulls = Nulls.SKIP)
        public Builder tags(@Nonnull Map<String, String> tags) {
            checkNotBuilt();
            // Tags hold only strings, unlike values, which may hold any object.
            this.tags = new LinkedHashMap<String, String>(Preconditions.checkNotNull(tags, "tags cannot be null"));
            return this;
        }

        @CheckReturnValue
        public MetricLogV1 build() {
            // A second build, or any setter after build, throws an IllegalStateException; a failed
            // build also can't be retried, because the flag is set before validation runs.
            checkNotBuilt();
            _buildInvoked = true;
            return new MetricLogV1(type, time, metricName, metricType, values, tags);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

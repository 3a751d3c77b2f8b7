// Stand-in for an external library the project cannot use: a metric's name and tags, equal by value.
package com.palantir.tritium.metrics.registry;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import javax.annotation.Nullable;

public final class MetricName {
    private final String safeName;
    private final Map<String, String> safeTags;

    private MetricName(String safeName, Map<String, String> safeTags) {
        this.safeName = Objects.requireNonNull(safeName, "safeName");
        this.safeTags = safeTags;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String safeName() {
        return safeName;
    }

    public Map<String, String> safeTags() {
        return safeTags;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof MetricName
                && safeName.equals(((MetricName) other).safeName)
                && safeTags.equals(((MetricName) other).safeTags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(safeName, safeTags);
    }

    @Override
    public String toString() {
        return safeName + safeTags;
    }

    public static final class Builder {
        private String safeName;
        private final Map<String, String> safeTags = new TreeMap<>();

        private Builder() {}

        public Builder safeName(String name) {
            this.safeName = name;
            return this;
        }

        public Builder putSafeTags(String key, String value) {
            safeTags.put(key, value);
            return this;
        }

        public MetricName build() {
            return new MetricName(safeName, Collections.unmodifiableMap(new TreeMap<>(safeTags)));
        }
    }
}

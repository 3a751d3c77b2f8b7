/*
 * Holds one immutable span record: trace and span identifiers, a name, an optional parent id,
 * timestamp and duration as SafeLong, an ordered list of Annotation values and a string tag map.
 * It is built through the nested Builder, which Jackson also uses when deserializing. In the
 * builder, parentId, annotations and tags start with empty defaults, while the other five fields
 * must be set before build(). The constructor checks that no field is null and wraps both
 * collections as unmodifiable. Equality and the cached hash cover every field.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.conjure.java.lib.internal.ConjureCollections;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonDeserialize(builder = Span.Builder.class)
public final class Span {
    private final String traceId;

    private final String id;

    private final String name;

    /**
     * An empty Optional, never null, marks a span without a parent.
     */
    private final Optional<String> parentId;

    private final SafeLong timestamp;

    private final SafeLong duration;

    private final List<Annotation> annotations;

    private final Map<String, String> tags;

    private int memoizedHashCode;

    private Span(
            String traceId,
            String id,
            String name,
            Optional<String> parentId,
            SafeLong timestamp,
            SafeLong duration,
            List<Annotation> annotations,
            Map<String, String> tags) {
        // Validation comes before assignment, so no partly built span exists when a field is
        // missing.
        validateFields(traceId, id, name, parentId, timestamp, duration, annotations, tags);
        this.traceId = traceId;
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.timestamp = timestamp;
        this.duration = duration;
        // Both collections are wrapped so that getter callers cannot modify them. The tags map is
        // a view over the builder's LinkedHashMap, which keeps insertion order and cannot change
        // later, because every builder mutator throws after build().
        this.annotations = ConjureCollections.unmodifiableList(annotations);
        this.tags = Collections.unmodifiableMap(tags);
    }

    @JsonProperty("traceId")

    public String getTraceId() {
        return traceId;
    }

    @JsonProperty("id")

    public String getId() {
        return id;
    }

    @JsonProperty("name")

    public String getName() {
        return name;
    }

    @JsonProperty("parentId")
    @JsonInclude(
            value = JsonInclude.Include.NON_ABSENT)
    public Optional<String> getParentId() {
        return parentId;
    }

    @JsonProperty("timestamp")

    public SafeLong getTimestamp() {
        return timestamp;
    }

    @JsonProperty("duration")

    public SafeLong getDuration() {
        return duration;
    }

    @JsonProperty("annotations")

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    @JsonProperty("tags")

    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other || (other instanceof Span && equalTo((Span) other));
    }

    private boolean equalTo(Span other) {
        // Differing cached hash codes mean the objects cannot be equal.
        if (memoizedHashCode != 0 && other.memoizedHashCode != 0 && memoizedHashCode != other.memoizedHashCode) {
            return false;
        }
        // Annotations compare element by element in order, while tags compare as maps. Two spans
        // whose tags were inserted in different orders are therefore equal.
        return traceId.equals(other.traceId)
                && id.equals(other.id)
                && name.equals(other.name)
                && parentId.equals(other.parentId)
                && timestamp.equals(other.timestamp)
                && duration.equals(other.duration)
                && annotations.equals(other.annotations)
                && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        int result = memoizedHashCode;
        if (result == 0) {
            // Uses the same 31-multiplier fold as the envelope type. The map's hash ignores
            // insertion order, which keeps it consistent with the map comparison in equalTo. A
            // total of 0 is never cached.
            int h = 1;
            h = 31 * h + traceId.hashCode();
            h = 31 * h + id.hashCode();
            h = 31 * h + name.hashCode();
            h = 31 * h + parentId.hashCode();
            h = 31 * h + timestamp.hashCode();
            h = 31 * h + duration.hashCode();
            h = 31 * h + annotations.hashCode();
            h = 31 * h + tags.hashCode();
            result = h;
            memoizedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Span{"
                + "traceId: " + traceId
                + ", id: " + id
                + ", name: " + name
                + ", parentId: " + parentId
                + ", timestamp: " + timestamp
                + ", duration: " + duration
                + ", annotations: " + annotations
                + ", tags: " + tags
                + "}";
    }

    private static void validateFields(
            String traceId,
            String id,
            String name,
            Optional<String> parentId,
            SafeLong timestamp,
            SafeLong duration,
            List<Annotation> annotations,
            Map<String, String> tags) {
        List<String> missingFields = null;
        // Every field is checked, and the reported names follow declaration order. For example, a
        // span built without traceId and duration reports [traceId, duration].
        missingFields = addFieldIfMissing(missingFields, traceId, "traceId");
        missingFields = addFieldIfMissing(missingFields, id, "id");
        missingFields = addFieldIfMissing(missingFields, name, "name");
        missingFields = addFieldIfMissing(missingFields, parentId, "parentId");
        missingFields = addFieldIfMissing(missingFields, timestamp, "timestamp");
        missingFields = addFieldIfMissing(missingFields, duration, "duration");
        missingFields = addFieldIfMissing(missingFields, annotations, "annotations");
        missingFields = addFieldIfMissing(missingFields, tags, "tags");
        if (missingFields != null) {
            throw new SafeIllegalArgumentException(
                    "Some required fields have not been set", SafeArg.of("missingFields", missingFields));
        }
    }

    private static List<String> addFieldIfMissing(List<String> prev, Object fieldValue, String fieldName) {
        List<String> missingFields = prev;
        if (fieldValue == null) {
            if (missingFields == null) {
                // Capacity 8 matches the field count.
                missingFields = new ArrayList<>(8);
            }
            missingFields.add(fieldName);
        }
        return missingFields;
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonIgnoreProperties(
            ignoreUnknown = true)
    public static final class Builder {
        private String traceId;

        private String id;

        private String name;

        /**
         * These defaults let build() succeed without calling the parentId, annotations or tags
         * setters. Only traceId, id, name, timestamp and duration have no default.
         */
        private Optional<String> parentId = Optional.empty();

        private SafeLong timestamp;

        private SafeLong duration;

        private List<Annotation> annotations =
                ConjureCollections.newList();

        private Map<String, String> tags =
                new LinkedHashMap<>();

        private Builder() {}

        /**
         * Replaces every field with the other span's values. Tags go through the replacing setter
         * into a new LinkedHashMap, so later puts on this builder do not touch the source span.
         */
        public Builder from(Span other) {
            checkNotBuilt();
            traceId(other.getTraceId());
            id(other.getId());
            name(other.getName());
            parentId(other.getParentId());
            timestamp(other.getTimestamp());
            duration(other.getDuration());
            annotations(other.getAnnotations());
            tags(other.getTags());
            return this;
        }

        @JsonSetter("traceId")
        public Builder traceId(@Nonnull String traceId) {
            checkNotBuilt();
            this.traceId = Preconditions.checkNotNull(traceId, "traceId cannot be null");
            return this;
        }

        @JsonSetter("id")
        public Builder id(@Nonnull String id) {
            checkNotBuilt();
            this.id = Preconditions.checkNotNull(id, "id cannot be null");
            return this;
        }

        @JsonSetter("name")
        public Builder name(@Nonnull String name) {
            checkNotBuilt();
            this.name = Preconditions.checkNotNull(name, "name cannot be null");
            return this;
        }

        /**
         * With Nulls.SKIP, a JSON null for parentId skips this setter and leaves the current value
         * (Optional.empty() by default) in place instead of failing.
         */
        @JsonSetter(
                value = "parentId",
                nulls = Nulls.SKIP)
        public Builder parentId(@Nonnull Optional<String> parentId) {
            checkNotBuilt();
            this.parentId = Preconditions.checkNotNull(parentId, "parentId cannot be null");
            return this;
        }

        /**
         * A convenience overload that wraps a present value. Clearing parentId requires passing
         * Optional.empty() to the other overload.
         */
        public Builder parentId(@Nonnull String parentId) {
            checkNotBuilt();
            this.parentId = Optional.of(Preconditions.checkNotNull(parentId, "parentId cannot be null"));
            return this;
        }

        @JsonSetter("timestamp")
        public Builder timestamp(@Nonnull SafeLong timestamp) {
            checkNotBuilt();
            this.timestamp = Preconditions.checkNotNull(timestamp, "timestamp cannot be null");
            return this;
        }

        @JsonSetter("duration")
        public Builder duration(@Nonnull SafeLong duration) {
            checkNotBuilt();
            this.duration = Preconditions.checkNotNull(duration, "duration cannot be null");
            return this;
        }

        /**
         * A JSON null is skipped and keeps the current list. Otherwise the whole list is replaced
         * by a new list built from the iterable.
         */
        @JsonSetter(
                value = "annotations",
                nulls = Nulls.SKIP)
        public Builder annotations(@Nonnull Iterable<Annotation> annotations) {
            checkNotBuilt();
            this.annotations = ConjureCollections.newList(
                    Preconditions.checkNotNull(annotations, "annotations cannot be null"));
            return this;
        }

        /**
         * Appends after whatever earlier calls have added, rather than replacing.
         */
        public Builder addAllAnnotations(@Nonnull Iterable<Annotation> annotations) {
            checkNotBuilt();
            ConjureCollections.addAll(this.annotations,
                    Preconditions.checkNotNull(annotations, "annotations cannot be null"));
            return this;
        }

        public Builder annotations(Annotation annotations) {
            checkNotBuilt();
            // Appends a single annotation to the end of the current list.
            this.annotations.add(annotations);
            return this;
        }

        @JsonSetter(
                value = "tags",
                nulls = Nulls.SKIP)
        public Builder tags(@Nonnull Map<String, String> tags) {
            checkNotBuilt();
            // Replaces all tags with a fresh LinkedHashMap copy, which keeps the argument's
            // iteration order and leaves the caller's map unaffected by later puts.
            this.tags = new LinkedHashMap<>(Preconditions.checkNotNull(tags, "tags cannot be null"));
            return this;
        }

        public Builder putAllTags(@Nonnull Map<String, String> tags) {
            checkNotBuilt();
            // Merges into the existing tags, and a key already present takes the new value. For
            // example, {a=1} followed by putAllTags({a=2, b=3}) yields {a=2, b=3}, with a still
            // first.
            this.tags.putAll(Preconditions.checkNotNull(tags, "tags cannot be null"));
            return this;
        }

        public Builder tags(String key, String value) {
            checkNotBuilt();
            // Adds one entry, or overwrites the value when the key already exists, keeping that
            // key's original position.
            this.tags.put(key, value);
            return this;
        }

        @CheckReturnValue
        public Span build() {
            checkNotBuilt();
            // The flag is set before the constructor runs, so even a build() that throws on
            // missing fields leaves the builder unusable.
            _buildInvoked = true;
            return new Span(
                    traceId,
                    id,
                    name,
                    parentId,
                    timestamp,
                    duration,
                    annotations,
                    tags);
        }

        boolean _buildInvoked;

        /**
         * Guards every mutator and build(), so a builder produces at most one span.
         */
        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

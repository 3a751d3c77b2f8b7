/*
 * Holds an immutable list of thread entries and maps it to and from JSON through a single-use
 * Builder. The builder copies whatever Iterable it is given into its own list, and build hands
 * that list to the constructor, which wraps it read-only. of is a shortcut for a builder with only
 * threads set. No field is required, so an untouched builder builds a dump whose list is empty.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.conjure.java.lib.internal.ConjureCollections;
import com.palantir.logsafe.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A dump of the threads of a process.
 */
@JsonDeserialize(builder = ThreadDumpV1.Builder.class)
public final class ThreadDumpV1 {
    private final List<ThreadInfoV1> threads;

    private ThreadDumpV1(List<ThreadInfoV1> threads) {
        this.threads = ConjureCollections.unmodifiableList(threads);
    }

    @JsonProperty("threads")
    public List<ThreadInfoV1> getThreads() {
        return threads;
    }

    public static ThreadDumpV1 of(List<ThreadInfoV1> threads) {
        return builder()
                .threads(threads)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private List<ThreadInfoV1> threads = ConjureCollections.newList();

        boolean _buildInvoked;

        private Builder() {}

        public Builder from(ThreadDumpV1 other) {
            checkNotBuilt();
            threads(other.getThreads());
            return this;
        }

        /**
         * A JSON null for threads is skipped, keeping the empty default list rather than reaching
         * the null check.
         */
        @JsonSetter(value = "threads", nulls = Nulls.SKIP)
        public Builder threads(@Nonnull Iterable<ThreadInfoV1> threads) {
            checkNotBuilt();
            this.threads = ConjureCollections.newList(Preconditions.checkNotNull(threads, "threads cannot be null"));
            return this;
        }

        @CheckReturnValue
        public ThreadDumpV1 build() {
            checkNotBuilt();
            // Set before constructing, so any later setter call or second build fails the state
            // check.
            _buildInvoked = true;
            return new ThreadDumpV1(threads);
        }

        private void checkNotBuilt() {
            Preconditions.checkState(!_buildInvoked, "Build has already been called");
        }
    }
}

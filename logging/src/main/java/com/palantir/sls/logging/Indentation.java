/*
 * Represents a run of tab characters as a CharSequence whose only state is its length, so each
 * level is a lambda returning length(). increment() gives the next level and reuses the four
 * cached instances for lengths 0 to 3.
 */
package com.palantir.sls.logging;

import com.google.common.collect.ImmutableList;

import java.util.stream.IntStream;

@FunctionalInterface
public interface Indentation extends CharSequence {

    ImmutableList<Indentation> CACHED =
            IntStream.range(0, 4).mapToObj(size -> (Indentation) () -> size).collect(ImmutableList.toImmutableList());

    Indentation NONE = () -> 0;

    @Override
    default char charAt(int index) {
        if (index >= 0 && index < length()) {
            return '\t';
        }
        throw new StringIndexOutOfBoundsException(index);
    }

    @Override
    default Indentation subSequence(int start, int end) {
        // Only the span is kept, so subSequence(1, 3) is a two-tab indentation.
        return () -> end - start;
    }

    /**
     * Reduces object allocation by returning cached implementations.
     */
    default Indentation increment() {
        int incrementedLength = length() + 1;
        // Length 2 becomes 3, which is served from CACHED; length 3 becomes 4, which is past the
        // cache and allocates a new lambda.
        if (CACHED.size() > incrementedLength) {
            return CACHED.get(incrementedLength);
        } else {
            return () -> incrementedLength;
        }
    }

    static Indentation none() {
        return NONE;
    }
}

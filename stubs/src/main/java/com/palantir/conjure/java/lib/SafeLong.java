// Stand-in for an external library the project cannot use: a long that JavaScript can hold exactly.
package com.palantir.conjure.java.lib;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import javax.annotation.Nullable;

/** A long within ±(2^53 − 1), written to JSON as a number. */
public final class SafeLong {
    private static final long MAX_SAFE = (1L << 53) - 1;

    private final long value;

    private SafeLong(long value) {
        this.value = value;
    }

    @JsonCreator
    public static SafeLong of(long value) {
        if (value < -MAX_SAFE || value > MAX_SAFE) {
            throw new IllegalArgumentException("SafeLong out of range: " + value);
        }
        return new SafeLong(value);
    }

    @JsonValue
    public long longValue() {
        return value;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof SafeLong && ((SafeLong) other).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}

// Stand-in for an external library the project cannot use: logsafe's Arg.
package com.palantir.logsafe;

import javax.annotation.Nullable;

/** A named log parameter that says whether its value is safe to log. */
public abstract class Arg<T> {
    private final String name;
    private final @Nullable T value;

    protected Arg(String name, @Nullable T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public @Nullable T getValue() {
        return value;
    }

    public abstract boolean isSafeForLogging();

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

// Stand-in for an external library the project cannot use: logsafe's UnsafeArg.
package com.palantir.logsafe;

import javax.annotation.Nullable;

public final class UnsafeArg<T> extends Arg<T> {
    private UnsafeArg(String name, @Nullable T value) {
        super(name, value);
    }

    public static <T> UnsafeArg<T> of(String name, @Nullable T value) {
        return new UnsafeArg<>(name, value);
    }

    @Override
    public boolean isSafeForLogging() {
        return false;
    }
}

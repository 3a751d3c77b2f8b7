// Stand-in for an external library the project cannot use: logsafe's SafeArg.
package com.palantir.logsafe;

import javax.annotation.Nullable;

public final class SafeArg<T> extends Arg<T> {
    private SafeArg(String name, @Nullable T value) {
        super(name, value);
    }

    public static <T> SafeArg<T> of(String name, @Nullable T value) {
        return new SafeArg<>(name, value);
    }

    @Override
    public boolean isSafeForLogging() {
        return true;
    }
}

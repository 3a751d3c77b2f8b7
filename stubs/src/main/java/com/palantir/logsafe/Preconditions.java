// Stand-in for an external library the project cannot use: logsafe's Preconditions.
package com.palantir.logsafe;

import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;
import com.palantir.logsafe.exceptions.SafeIllegalStateException;
import com.palantir.logsafe.exceptions.SafeNullPointerException;
import javax.annotation.Nullable;

public final class Preconditions {
    private Preconditions() {}

    public static <T> T checkNotNull(@Nullable T reference, String message, Arg<?>... args) {
        if (reference == null) {
            throw new SafeNullPointerException(message, args);
        }
        return reference;
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new SafeIllegalStateException(message);
        }
    }

    public static void checkArgument(boolean expression, String message, Arg<?>... args) {
        if (!expression) {
            throw new SafeIllegalArgumentException(message, args);
        }
    }
}

/*
 * Singleton wrapper over log4j's internal StatusLogger that accepts only compile-time-constant
 * messages and safe arguments. Each level method forwards to log. That method checks whether the
 * level is enabled, prefixes the message with SlsStatusConsoleListener.SPECIAL_PREFIX, and appends
 * any throwable as the last argument. The isXxxEnabled methods let callers skip building arguments
 * when a level is off.
 */
package com.palantir.sls.logging.log4j;

import com.google.errorprone.annotations.CompileTimeConstant;
import com.palantir.logsafe.Safe;
import com.palantir.logsafe.Unsafe;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.status.StatusLogger;

enum SafeStatusLogger {
    INSTANCE;

    /**
     * Obtained once at class initialization and shared by the single INSTANCE.
     */
    private static final StatusLogger DELEGATE = StatusLogger.getLogger();

    boolean isErrorEnabled() {
        return DELEGATE.isErrorEnabled();
    }

    void error(@CompileTimeConstant @Safe String message, @Nullable @Safe Object... args) {
        log(Level.ERROR, message, null, args);
    }

    void error(@CompileTimeConstant @Safe String message, @Nullable Throwable throwable, @Nullable @Safe Object... args) {
        log(Level.ERROR, message, throwable, args);
    }

    boolean isWarnEnabled() {
        return DELEGATE.isWarnEnabled();
    }

    void warn(@CompileTimeConstant @Safe String message, @Nullable @Safe Object... args) {
        log(Level.WARN, message, null, args);
    }

    void warn(@CompileTimeConstant @Safe String message, @Nullable Throwable throwable, @Nullable @Safe Object... args) {
        log(Level.WARN, message, throwable, args);
    }

    boolean isInfoEnabled() {
        return DELEGATE.isInfoEnabled();
    }

    void info(@CompileTimeConstant @Safe String message, @Nullable @Safe Object... args) {
        log(Level.INFO, message, null, args);
    }

    void info(@CompileTimeConstant @Safe String message, @Nullable Throwable throwable, @Nullable @Safe Object... args) {
        log(Level.INFO, message, throwable, args);
    }

    boolean isDebugEnabled() {
        return DELEGATE.isDebugEnabled();
    }

    void debug(@CompileTimeConstant @Safe String message, @Nullable @Safe Object... args) {
        log(Level.DEBUG, message, null, args);
    }

    void debug(@CompileTimeConstant @Safe String message, @Nullable Throwable throwable, @Nullable @Safe Object... args) {
        log(Level.DEBUG, message, throwable, args);
    }

    private void log(Level level, @CompileTimeConstant @Safe String message, @Nullable Throwable throwable, @Safe Object... args) {
        // Checking first avoids the string concatenation and the array copy when the level is off.
        if (DELEGATE.isEnabled(level)) {
            DELEGATE.log(level, SlsStatusConsoleListener.SPECIAL_PREFIX + message, merge(throwable, args));
        }
    }

    /**
     * Example: args ["a", "b"] with throwable t become a new array ["a", "b", t]. With no
     * throwable, the caller's array is returned as is, with no copy.
     */
    @Unsafe
    private static Object[] merge(@Nullable Throwable throwable, @Safe Object[] args) {
        if (throwable == null) {
            return args;
        }
        // The throwable goes last so the status logger treats it as the event's throwable
        Object[] delegateArgs = Arrays.copyOf(args, args.length + 1);
        delegateArgs[delegateArgs.length - 1] = throwable;
        return delegateArgs;
    }
}

// Stand-in for an external library the project cannot use: logsafe's SafeLogger.
package com.palantir.logsafe.logger;

import com.palantir.logsafe.Arg;
import org.apache.logging.log4j.Logger;

/** Hands each call on to log4j-api: the format unchanged, the {@link Arg}s unformatted, a throwable last. */
public final class SafeLogger {
    private final Logger delegate;

    SafeLogger(Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public void debug(String message) {
        delegate.debug(message);
    }

    public void debug(String message, Throwable throwable) {
        delegate.debug(message, throwable);
    }

    public void debug(String message, Arg<?> arg) {
        delegate.debug(message, arg);
    }

    public void debug(String message, Arg<?> arg1, Arg<?> arg2) {
        delegate.debug(message, arg1, arg2);
    }

    public void debug(String message, Arg<?> arg, Throwable throwable) {
        delegate.debug(message, arg, throwable);
    }

    public void info(String message) {
        delegate.info(message);
    }

    public void info(String message, Throwable throwable) {
        delegate.info(message, throwable);
    }

    public void info(String message, Arg<?> arg) {
        delegate.info(message, arg);
    }

    public void warn(String message, Arg<?> arg) {
        delegate.warn(message, arg);
    }

    public void warn(String message, Arg<?> arg, Throwable throwable) {
        delegate.warn(message, arg, throwable);
    }

    public void warn(String message, Arg<?> arg1, Arg<?> arg2, Throwable throwable) {
        delegate.warn(message, arg1, arg2, throwable);
    }

    public void error(String message, Throwable throwable) {
        delegate.error(message, throwable);
    }

    public void error(String message, Arg<?> arg) {
        delegate.error(message, arg);
    }

    public void error(String message, Arg<?> arg, Throwable throwable) {
        delegate.error(message, arg, throwable);
    }

    public void error(String message, Arg<?> arg1, Arg<?> arg2, Throwable throwable) {
        delegate.error(message, arg1, arg2, throwable);
    }
}

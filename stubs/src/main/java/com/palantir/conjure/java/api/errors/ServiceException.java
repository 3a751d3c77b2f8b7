// Stand-in for an external library the project cannot use: an error that a service answers with its type's HTTP status.
package com.palantir.conjure.java.api.errors;

import com.palantir.logsafe.Arg;
import com.palantir.logsafe.SafeLoggable;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;

public class ServiceException extends RuntimeException implements SafeLoggable {
    private final ErrorType errorType;
    private final List<Arg<?>> args;
    private final String errorInstanceId = UUID.randomUUID().toString();

    public ServiceException(ErrorType errorType, Arg<?>... args) {
        this(errorType, null, args);
    }

    public ServiceException(ErrorType errorType, @Nullable Throwable cause, Arg<?>... args) {
        super("ServiceException: " + errorType.code() + " (" + errorType.name() + ")", cause);
        this.errorType = errorType;
        this.args = List.of(args);
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /** Unique to this instance, to tie a logged error to what the caller was told. */
    public String getErrorInstanceId() {
        return errorInstanceId;
    }

    @Override
    public String getLogMessage() {
        return getMessage();
    }

    @Override
    public List<Arg<?>> getArgs() {
        return args;
    }
}

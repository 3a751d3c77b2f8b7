// Stand-in for an external library the project cannot use: logsafe's SafeNullPointerException.
package com.palantir.logsafe.exceptions;

import com.palantir.logsafe.Arg;
import com.palantir.logsafe.SafeLoggable;
import java.util.List;

public final class SafeNullPointerException extends NullPointerException implements SafeLoggable {
    private final List<Arg<?>> args;

    public SafeNullPointerException(String message, Arg<?>... args) {
        // getMessage here is the bare message. logsafe's own exception appends the rendered args
        // to it.
        super(message);
        this.args = List.of(args);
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

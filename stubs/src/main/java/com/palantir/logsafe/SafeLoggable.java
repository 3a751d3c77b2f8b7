// Stand-in for an external library the project cannot use: logsafe's SafeLoggable.
package com.palantir.logsafe;

import java.util.List;

/** A throwable whose message is safe to log and whose args say their own safety. */
public interface SafeLoggable {
    String getLogMessage();

    List<Arg<?>> getArgs();
}

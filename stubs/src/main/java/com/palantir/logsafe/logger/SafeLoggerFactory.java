// Stand-in for an external library the project cannot use: logsafe's SafeLoggerFactory.
package com.palantir.logsafe.logger;

import org.apache.logging.log4j.LogManager;

public final class SafeLoggerFactory {
    private SafeLoggerFactory() {}

    public static SafeLogger get(Class<?> clazz) {
        return new SafeLogger(LogManager.getLogger(clazz));
    }
}

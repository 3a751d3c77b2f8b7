/*
 * Chooses console logging when the CONTAINER environment variable is set, /.dockerenv exists, or
 * JVM assertions are enabled for this class.
 */
package com.palantir.sls.logging;

import java.io.File;

public final class AutoDetectUseConsoleLog {
    private AutoDetectUseConsoleLog() {}

    private static final String CONTAINER_ENV_VARIABLE = "CONTAINER";

    public static boolean useConsole() {
        return System.getenv(CONTAINER_ENV_VARIABLE) != null || new File("/.dockerenv").exists() || isAssertEnabled();
    }

    private static boolean isAssertEnabled() {
        boolean ret = false;
        // The assignment runs only when assertions are enabled, so ret stays false otherwise.
        assert ret = true;
        return ret;
    }
}

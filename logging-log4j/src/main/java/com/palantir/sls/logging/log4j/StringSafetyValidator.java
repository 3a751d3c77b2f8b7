package com.palantir.sls.logging.log4j;

/**
 * Implementations decide whether a string can appear unredacted in log output.
 */
@FunctionalInterface
interface StringSafetyValidator {
    /**
     * Return {@code true} if the given {@link String} contains no variable content that
     * might not be appropriate for printed output, or {@code false} otherwise.
     */
    boolean isSafeToLog(String s);
}

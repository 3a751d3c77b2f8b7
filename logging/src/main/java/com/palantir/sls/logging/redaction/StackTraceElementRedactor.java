/*
 * Predicate that marks stack trace elements for redaction, with two constant policies.
 */
package com.palantir.sls.logging.redaction;

import java.util.function.Predicate;

public interface StackTraceElementRedactor extends Predicate<StackTraceElement> {

    StackTraceElementRedactor REDACT_NOTHING = (_stackTraceElement) -> false;
    StackTraceElementRedactor REDACT_EVERYTHING = (_stackTraceElement) -> true;

    default boolean isClassNameRedacted(String className) {
        // Builds a placeholder element so that implementations overriding only test can still
        // judge a bare class name.
        return test(new StackTraceElement(className, "stub", null, -1));
    }
}

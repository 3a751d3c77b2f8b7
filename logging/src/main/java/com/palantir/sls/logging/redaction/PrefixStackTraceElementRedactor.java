/*
 * Decides whether a stack trace element's class name is redacted by package prefix. A disallowed
 * prefix wins over an allowed one, and a name matching neither list is redacted.
 */
package com.palantir.sls.logging.redaction;

import java.util.List;

public final class PrefixStackTraceElementRedactor implements StackTraceElementRedactor {
    private final String[] disallowed;
    private final String[] allowList;

    public PrefixStackTraceElementRedactor(List<String> allowList, List<String> disallowed) {
        // Appending a dot makes each prefix match only whole package segments, so "com.foo"
        // matches "com.foo.Bar" but not "com.foobar.Baz". The bare name "com.foo" matches neither.
        this.allowList = allowList.stream().map((prefix) -> prefix + ".").toArray(String[]::new);
        this.disallowed = disallowed.stream().map((prefix) -> prefix + ".").toArray(String[]::new);
    }

    @Override
    public boolean test(StackTraceElement stackTraceElement) {
        return isClassNameRedacted(stackTraceElement.getClassName());
    }

    @Override
    public boolean isClassNameRedacted(String className) {
        // A null class name is never redacted.
        if (className == null) {
            return false;
        }
        for (String disallowedPrefix : disallowed) {
            if (className.startsWith(disallowedPrefix)) {
                return true;
            }
        }

        for (String allowPrefix : allowList) {
            if (className.startsWith(allowPrefix)) {
                return false;
            }
        }
        return true;
    }
}

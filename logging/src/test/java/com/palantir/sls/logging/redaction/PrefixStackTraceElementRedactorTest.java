/*
 * Checks PrefixStackTraceElementRedactor: a class name is left alone only when it matches an
 * allowed prefix and no denied one, and a null name is not redacted.
 */
package com.palantir.sls.logging.redaction;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import org.junit.jupiter.api.Test;

class PrefixStackTraceElementRedactorTest {

    @Test
    void redactsByDenyThenAllowPrefixes() {
        PrefixStackTraceElementRedactor redactor =
                new PrefixStackTraceElementRedactor(List.of("com.foo", "java"), List.of("com.foo.secret"));
        assertThat(redactor.isClassNameRedacted("com.foo.Bar")).isFalse();
        // The denied prefix com.foo.secret wins over the allowed com.foo.
        assertThat(redactor.isClassNameRedacted("com.foo.secret.Key")).isTrue();
        // com.foo is not taken as a prefix of com.foobar.Baz, so matching follows package segments
        // rather than raw characters.
        assertThat(redactor.isClassNameRedacted("com.foobar.Baz")).isTrue();
        assertThat(redactor.isClassNameRedacted("org.other.Thing")).isTrue();
        assertThat(redactor.isClassNameRedacted(null)).isFalse();
        assertThat(redactor.test(new StackTraceElement("java.lang.Thread", "run", "Thread.java", 1))).isFalse();
    }
}

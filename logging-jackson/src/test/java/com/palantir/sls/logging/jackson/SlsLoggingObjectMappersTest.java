/*
 * Checks redaction by mappers built for an allowed safety level. Under SAFE both the
 * Unsafe-annotated email and the DoNotLog-annotated password become ===REDACTED===, while under
 * UNSAFE only the password does. Each redaction marks a meter tagged with the log type, the
 * allowed level and the kind of value that was redacted, and the test reads those meters back from
 * the shared registry.
 */
package com.palantir.sls.logging.jackson;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.palantir.logsafe.DoNotLog;
import com.palantir.logsafe.Unsafe;
import com.palantir.sls.logging.LoggingMetrics;
import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;
import org.junit.jupiter.api.Test;

class SlsLoggingObjectMappersTest {

    @Unsafe
    record Email(@JsonProperty("address") String address) {}

    @DoNotLog
    record Password(String text) {}

    /** Jackson-annotated, so it is written as a bean rather than through toString(). */
    record Login(@JsonProperty("user") String user, @JsonProperty("email") Email email, @JsonProperty("password") Password password) {}

    /**
     * A plain user string, an Unsafe email and a DoNotLog password give one value for each
     * outcome.
     */
    private static final Login LOGIN = new Login("alice", new Email("a@b.c"), new Password("hunter2"));

    /**
     * Reads the count of the redaction meter for type test.1 with the given allowed and provided
     * tags.
     */
    private static long redactions(TaggedMetricRegistry registry, String allowed, LoggingMetrics.SlsRedaction_Provided provided) {
        return registry.meter(LoggingMetrics.of(registry).slsRedaction()
                        .type("test.1").allowed(allowed).provided(provided).buildMetricName())
                .getCount();
    }

    @Test
    void redactsUnsafeValuesUnderSafeAndDoNotLogValuesAlways() throws Exception {
        // The singleton registry lives for the whole JVM, so the exact counts below assume no
        // other test redacts under the test.1 type.
        TaggedMetricRegistry registry = SharedTaggedMetricRegistries.getSingleton();
        ObjectMapper safe = SlsLoggingObjectMappers.newObjectMapper(registry, "test.1", AllowedSafety.SAFE);
        assertThat(safe.writeValueAsString(LOGIN)).isEqualTo(
                "{\"user\":\"alice\",\"email\":\"===REDACTED===\",\"password\":\"===REDACTED===\"}");
        // Serializing LOGIN once under SAFE redacts one Unsafe value and one DoNotLog value, so
        // each meter reads 1.
        assertThat(redactions(registry, "safe", LoggingMetrics.SlsRedaction_Provided.UNSAFE)).isEqualTo(1);
        assertThat(redactions(registry, "safe", LoggingMetrics.SlsRedaction_Provided.DO_NOT_LOG)).isEqualTo(1);

        ObjectMapper unsafe = SlsLoggingObjectMappers.newObjectMapper(registry, "test.1", AllowedSafety.UNSAFE);
        assertThat(unsafe.writeValueAsString(LOGIN)).isEqualTo(
                "{\"user\":\"alice\",\"email\":{\"address\":\"a@b.c\"},\"password\":\"===REDACTED===\"}");
        // Only the password is redacted under UNSAFE; its meter is tagged unsafe, so it is counted
        // apart from the safe-tagged one above and also reads 1.
        assertThat(redactions(registry, "unsafe", LoggingMetrics.SlsRedaction_Provided.DO_NOT_LOG)).isEqualTo(1);
    }
}

/*
 * Checks that the default readiness registry runs each registered check and reports a check that
 * throws as unsuccessful instead of letting the exception escape. It also checks that a name
 * cannot be registered twice and that the result builder requires successful.
 */
package com.palantir.sls.status.readiness;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.palantir.sls.status.ReadinessCheckType;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DefaultReadinessCheckRegistryTest {

    @Test
    void runsEveryCheckAndReportsAThrowingOneAsUnsuccessful() {
        DefaultReadinessCheckRegistry registry = new DefaultReadinessCheckRegistry();
        // simpleCheck wraps a runnable that returns normally, and the check then reports success
        // with the given message.
        registry.register("DATABASE", ReadinessChecks.simpleCheck(() -> {}, "connected"));
        registry.register("CACHE", () -> {
            throw new IllegalStateException("cold");
        });
        assertThatThrownBy(() -> registry.register("CACHE", () -> ReadinessCheckResult.builder().successful(true).build()))
                .isInstanceOf(IllegalArgumentException.class);

        Map<ReadinessCheckType, ReadinessCheckResult> results = registry.runChecks();
        ReadinessCheckResult database = results.get(ReadinessCheckType.of("DATABASE"));
        assertThat(database.successful()).isTrue();
        assertThat(database.message()).contains("connected");
        assertThat(results.get(ReadinessCheckType.of("CACHE")).successful()).isFalse();
    }

    @Test
    void resultBuilderNeedsSuccessful() {
        // The expected text lists the missing attribute in brackets, matching the builder's
        // message format.
        assertThatThrownBy(() -> ReadinessCheckResult.builder().message("m").build())
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("Cannot build ReadinessCheckResult, some of required attributes are not set [successful]");
    }
}

/*
 * Checks that HealthChecksConfiguration binds from kebab-case JSON keys and keeps the shared
 * secret out of its toString. It also checks that a missing cache-expiration falls back to 60
 * seconds and that a missing shared-secret makes binding fail.
 */
package com.palantir.sls.status.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.palantir.conjure.java.api.config.service.HumanReadableDuration;
import com.palantir.sls.status.HealthCheckSharedSecret;
import org.junit.jupiter.api.Test;

class HealthChecksConfigurationTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void readsFromJsonAndNeedsTheSecret() throws Exception {
        HealthChecksConfiguration config = MAPPER.readValue(
                "{\"cache-expiration\":\"5 minutes\",\"shared-secret\":\"s3cret\"}", HealthChecksConfiguration.class);
        assertThat(config.cacheExpiration()).isEqualTo(HumanReadableDuration.valueOf("5 minutes"));
        // The comparison works because HealthCheckSharedSecret compares the wrapped strings.
        assertThat(config.sharedSecret()).isEqualTo(HealthCheckSharedSecret.valueOf("s3cret"));
        assertThat(config.toString()).doesNotContain("s3cret");

        assertThat(MAPPER.readValue("{\"shared-secret\":\"s3cret\"}", HealthChecksConfiguration.class).cacheExpiration())
                .isEqualTo(HumanReadableDuration.seconds(60));
        // The test checks the root cause, not the thrown exception, because Jackson wraps errors
        // raised while it builds the object.
        assertThatThrownBy(() -> MAPPER.readValue("{\"cache-expiration\":\"60 seconds\"}", HealthChecksConfiguration.class))
                .hasRootCauseInstanceOf(IllegalStateException.class);
    }
}

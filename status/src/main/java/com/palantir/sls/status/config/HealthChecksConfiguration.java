/*
 * Holds the health-check settings bound from JSON under the keys cache-expiration and
 * shared-secret. The builder rejects a missing shared secret with IllegalStateException when it
 * builds. A missing cache expiration falls back to 60 seconds.
 */
package com.palantir.sls.status.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.palantir.conjure.java.api.config.service.HumanReadableDuration;
import com.palantir.logsafe.DoNotLog;
import com.palantir.sls.status.HealthCheckSharedSecret;

import org.immutables.value.Value;

@DoNotLog
@Value.Immutable
@JsonDeserialize(as = ImmutableHealthChecksConfiguration.class)
@JsonSerialize(as = ImmutableHealthChecksConfiguration.class)
public interface HealthChecksConfiguration {

    @JsonProperty("cache-expiration")
    @Value.Default
    default HumanReadableDuration cacheExpiration() {
        return HumanReadableDuration.seconds(60);
    }

    @JsonProperty("shared-secret")
    HealthCheckSharedSecret sharedSecret();

    static HealthChecksConfiguration.Builder builder() {
        return new HealthChecksConfiguration.Builder();
    }

    /**
     * Exposes the generated builder under this interface's name; the generated Builder constructor
     * throws unless the instance is this subclass.
     */
    class Builder extends ImmutableHealthChecksConfiguration.Builder {}
}

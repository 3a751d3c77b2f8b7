/*
 * Pairs a health check result with the instant it was recorded, so staleness can be judged by
 * comparing that instant against the current time.
 */
package com.palantir.sls.status.health;

import java.time.Instant;

import org.immutables.value.Value;

@Value.Immutable
interface TimestampedHealthCheckResult {
    HealthCheckResult result();

    Instant computedAt();

    static TimestampedHealthCheckResult of(HealthCheckResult result, Instant computedAt) {
        return builder().result(result).computedAt(computedAt).build();
    }

    static Builder builder() {
        return new Builder();
    }

    class Builder extends ImmutableTimestampedHealthCheckResult.Builder {}
}

/*
 * Holds the shared logic behind the liveness, readiness and health endpoints. Readiness and health
 * each run every check in their registry and tag each result with its key. They then either return
 * the map or throw an exception that carries it, so the HTTP layer can turn failures into error
 * responses. Health first requires a header secret that matches the expected one, and otherwise
 * throws whatever the notAuthorized supplier builds.
 */
package com.palantir.sls.status.http;

import com.palantir.logsafe.Safe;
import com.palantir.sls.spec.health.CheckType;
import com.palantir.sls.spec.health.HealthCheckResult;
import com.palantir.sls.spec.health.HealthState;
import com.palantir.sls.spec.health.HealthStatus;
import com.palantir.sls.status.HealthCheckAuthHeader;
import com.palantir.sls.status.HealthCheckSharedSecret;
import com.palantir.sls.status.ReadinessCheckMetadata;
import com.palantir.sls.status.ReadinessCheckType;
import com.palantir.sls.status.health.HealthCheckRegistry;
import com.palantir.sls.status.readiness.ReadinessCheckRegistry;
import com.palantir.sls.status.readiness.ReadinessCheckResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class CommonStatusResource {

    private final ReadinessCheckRegistry readinessCheckRegistry;
    private final HealthCheckRegistry healthCheckRegistry;
    /**
     * Read on every health call, so a changed secret takes effect from the next request without
     * rebuilding this object.
     */
    private final Supplier<HealthCheckSharedSecret> expectedSharedSecretSupplier;
    /**
     * Builds the exception thrown for a missing or mismatching secret; the caller chooses its
     * type.
     */
    private final Supplier<RuntimeException> notAuthorized;

    CommonStatusResource(
            ReadinessCheckRegistry readinessCheckRegistry,
            HealthCheckRegistry healthCheckRegistry,
            Supplier<HealthCheckSharedSecret> expectedSharedSecretSupplier,
            Supplier<RuntimeException> notAuthorized) {
        this.readinessCheckRegistry = readinessCheckRegistry;
        this.healthCheckRegistry = healthCheckRegistry;
        this.expectedSharedSecretSupplier = expectedSharedSecretSupplier;
        this.notAuthorized = notAuthorized;
    }

    @Safe
    public String liveness() {
        return "alive";
    }

    public Map<ReadinessCheckType, ReadinessCheckMetadata> readiness() {
        // Each registry result is copied into metadata that carries its own type key, so every map
        // value describes itself.
        Map<ReadinessCheckType, ReadinessCheckMetadata> results = readinessCheckRegistry.runChecks().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().withType(e.getKey())));

        // One unsuccessful check fails the whole call; an empty registry passes and returns an
        // empty map.
        boolean anyFailure =
                results.values().stream().map(ReadinessCheckMetadata::successful).anyMatch(s -> !s);
        if (anyFailure) {
            throw new NotReadyException(results);
        }

        return results;
    }

    public HealthStatus health(HealthCheckAuthHeader authHeader) {
        if (authHeader == null) {
            throw notAuthorized.get();
        }

        // Both secrets are compared as UTF-8 bytes with MessageDigest.isEqual, which also returns
        // false when the lengths differ.
        byte[] authSecret = authHeader.getSecret().getSecret().getBytes(StandardCharsets.UTF_8);
        byte[] expectedSecret = expectedSharedSecretSupplier.get().getSecret().getBytes(StandardCharsets.UTF_8);

        if (!MessageDigest.isEqual(authSecret, expectedSecret)) {
            throw notAuthorized.get();
        }

        Map<CheckType, HealthCheckResult> results = healthCheckRegistry.runChecks().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().withType(e.getKey())));

        // Severity is ranked by HealthStates.statusCode, so the highest code wins: HEALTHY (200)
        // and WARNING (521) give WARNING. With no checks the state defaults to HEALTHY.
        HealthState mostSevereState = results.values().stream()
                .map(HealthCheckResult::getState)
                .max(Comparator.comparing(HealthStates::statusCode))
                .orElse(HealthState.HEALTHY);

        // The status is built before the state test so that a NotHealthyException still carries
        // every result, not just the worst state.
        HealthStatus status = HealthStatus.builder().checks(results).build();
        if (!mostSevereState.equals(HealthState.HEALTHY)) {
            throw new NotHealthyException(mostSevereState, status);
        }

        return status;
    }
}

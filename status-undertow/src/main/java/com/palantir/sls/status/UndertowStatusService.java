/*
 * Contract behind the three GET routes that StatusServiceEndpoints serves over HTTP.
 */
package com.palantir.sls.status;

import com.palantir.sls.spec.health.HealthStatus;

import java.util.Map;

public interface UndertowStatusService {

    String liveness();

    Map<ReadinessCheckType, ReadinessCheckMetadata> readiness();

    HealthStatus health(HealthCheckAuthHeader authHeader);
}

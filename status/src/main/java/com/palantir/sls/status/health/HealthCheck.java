/*
 * One health probe: checkHealth returns the current result.
 */
package com.palantir.sls.status.health;

public interface HealthCheck {

    HealthCheckResult checkHealth();
}

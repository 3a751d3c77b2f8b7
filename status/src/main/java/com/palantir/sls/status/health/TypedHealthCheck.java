package com.palantir.sls.status.health;

import com.palantir.sls.spec.health.CheckType;

/**
 * Equivalent to a {@link HealthCheck}, but also knows its own associated {@link CheckType}.
 * Useful for services that provide multiple custom health checks.
 */
public interface TypedHealthCheck extends HealthCheck {

    /**
     * The identifier for the results returned by {@link #checkHealth()}.
     * @return the check's CheckType.
     */
    CheckType checkType();
}

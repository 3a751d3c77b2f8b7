/*
 * Holds shared names for common check types; each is uppercase with underscores, so it passes
 * registry validation.
 */
package com.palantir.sls.status.health;

public final class HealthCheckTypes {

    public static final String CONFIG_RELOAD = "CONFIG_RELOAD";
    public static final String SCHEMA_VERSION = "SCHEMA_VERSION";
    public static final String SERVICE_DEPENDENCY = "SERVICE_DEPENDENCY";
    public static final String HEALTH_CHECK_COMPUTATION_STALENESS = "HEALTH_CHECK_COMPUTATION_STALENESS";

    private HealthCheckTypes() {}
}

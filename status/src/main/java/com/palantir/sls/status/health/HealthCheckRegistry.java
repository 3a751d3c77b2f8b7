package com.palantir.sls.status.health;

import com.palantir.sls.spec.health.CheckType;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Holds at most one check per type and runs them all on demand.
 */
public interface HealthCheckRegistry {

    /**
     * Registers the health check under the given name. The name must be uppercase and underscores only.
     *
     * @throws IllegalArgumentException if a check has already been registered for the given type
     */
    default void register(String type, HealthCheck check) {
        // The string is wrapped as a CheckType, and the registering method then checks its format.
        register(CheckType.of(type), check);
    }

    void register(CheckType type, HealthCheck check);

    /**
     * Registers the typed health check.
     */
    default void register(TypedHealthCheck check) {
        // Registered under the type the check reports for itself.
        register(check.checkType(), check);
    }

    /** Atomically checks for, and registers, the given health check if it is absent. */
    HealthCheck registerIfAbsent(CheckType type, Supplier<HealthCheck> check);

    default HealthCheck registerIfAbsent(TypedHealthCheck check) {
        // The check is already built, so the supplier only hands it over; if the type is taken,
        // the existing check is returned.
        return registerIfAbsent(check.checkType(), () -> check);
    }

    Optional<HealthCheck> get(CheckType type);

    /**
     * Returns one result per registered check; the results may be cached.
     */
    Map<CheckType, HealthCheckResult> runChecks();
}

package com.palantir.sls.status.readiness;

import com.palantir.sls.status.ReadinessCheckType;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public interface ReadinessCheckRegistry {

    /**
     * Convenience overload that wraps the plain string as a ReadinessCheckType.
     */
    default void register(String type, ReadinessCheck check) {
        register(ReadinessCheckType.of(type), check);
    }

    /**
     * @throws IllegalArgumentException if a check is already present for the specified type.
     */
    void register(ReadinessCheckType type, ReadinessCheck check);

    /**
     * Utility for implementations of {@link TypedReadinessCheck}.
     *
     * @throws IllegalArgumentException if a check is already present for the specified type.
     */
    default void register(TypedReadinessCheck check) {
        register(check.checkType(), check);
    }

    /**
     * If a readiness check for the specified type is absent, computes the specified check and installs the corresponding
     * check in a thread-safe fashion. Returns the installed check.
     */
    ReadinessCheck registerIfAbsent(ReadinessCheckType type, Supplier<ReadinessCheck> check);

    /**
     * Utility for implementations of {@link TypedReadinessCheck}.
     *
     * @see #registerIfAbsent(ReadinessCheckType, Supplier).
     */
    default ReadinessCheck registerIfAbsent(TypedReadinessCheck check) {
        // The check is already built, so the supplier just returns it; when the type is taken, the
        // existing check is returned instead.
        return registerIfAbsent(check.checkType(), () -> check);
    }

    Optional<ReadinessCheck> get(ReadinessCheckType type);

    /**
     * Returns one result per registered type.
     */
    Map<ReadinessCheckType, ReadinessCheckResult> runChecks();
}

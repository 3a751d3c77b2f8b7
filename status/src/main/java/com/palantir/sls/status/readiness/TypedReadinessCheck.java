package com.palantir.sls.status.readiness;

import com.palantir.sls.status.ReadinessCheckType;

/**
 * Allows callers to associate {@link ReadinessCheck}s with the corresponding {@link ReadinessCheckType} (see
 * {@link #checkType()}).
 */
public interface TypedReadinessCheck extends ReadinessCheck {

    /**
     * Used as the registry key by the TypedReadinessCheck register overloads.
     */
    ReadinessCheckType checkType();
}

/*
 * A single readiness probe that returns a result, with optional tags that default to none.
 */
package com.palantir.sls.status.readiness;

import java.util.Set;

public interface ReadinessCheck {

    ReadinessCheckResult checkReadiness();

    default Set<String> tags() {
        return Set.of();
    }
}

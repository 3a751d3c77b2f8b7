/*
 * Unchecked exception thrown by the health endpoint when the worst check state is not HEALTHY; it
 * holds that state and the full status so the HTTP layer can report both.
 */
package com.palantir.sls.status.http;

import com.palantir.sls.spec.health.HealthState;
import com.palantir.sls.spec.health.HealthStatus;

public final class NotHealthyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HealthState state;
    private final HealthStatus status;

    NotHealthyException(HealthState state, HealthStatus status) {
        this.state = state;
        this.status = status;
    }

    public HealthState getState() {
        return state;
    }

    public HealthStatus getStatus() {
        return status;
    }
}

/*
 * Maps each health state to an HTTP status code, which also serves as a severity order: the codes
 * rise from 200 for HEALTHY through 518 up to 523 for TERMINAL.
 */
package com.palantir.sls.status.http;

import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;
import com.palantir.sls.spec.health.HealthState;

public final class HealthStates {
    private HealthStates() {}

    public static int statusCode(HealthState state) {
        switch (state.get()) {
            case HEALTHY:
                return 200;
            case DEFERRING:
                return 518;
            case SUSPENDED:
                return 519;
            case REPAIRING:
                return 520;
            case WARNING:
                return 521;
            case ERROR:
                return 522;
            case TERMINAL:
                return 523;
        }

        // Reached only when state.get() yields a value the switch does not list.
        throw new SafeIllegalArgumentException("Unknown health state");
    }
}

/*
 * simpleCheck builds a check that runs the action on every call and reports HEALTHY with the given
 * message when the action returns. An exception from the action propagates out of checkHealth.
 */
package com.palantir.sls.status.health;

import com.palantir.sls.spec.health.HealthState;

public final class HealthChecks {

    private HealthChecks() {}

    public static HealthCheck simpleCheck(Runnable check, String successMessage) {
        return () -> {
            check.run();

            return HealthCheckResult.builder()
                    .state(HealthState.HEALTHY)
                    .message(successMessage)
                    .build();
        };
    }
}

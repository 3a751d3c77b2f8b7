/*
 * Holds one check's outcome, a state with an optional message and params, and reads and writes
 * JSON through the generated immutable type. withType copies it into the spec-level result under a
 * given check type. fromThrowable turns an exception into an ERROR result.
 */
package com.palantir.sls.status.health;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.palantir.logsafe.Arg;
import com.palantir.logsafe.SafeLoggable;
import com.palantir.sls.spec.health.CheckType;
import com.palantir.sls.spec.health.HealthState;

import java.util.Map;
import java.util.Optional;

@JsonSerialize(as = ImmutableHealthCheckResult.class)
@JsonDeserialize(as = ImmutableHealthCheckResult.class)
public interface HealthCheckResult {

    HealthState state();

    Optional<String> message();

    Map<String, Object> params();

    default com.palantir.sls.spec.health.HealthCheckResult withType(CheckType checkType) {
        return com.palantir.sls.spec.health.HealthCheckResult.builder()
                .type(checkType)
                .state(state())
                .message(message())
                .params(params())
                .build();
    }

    static HealthCheckResult fromThrowable(Throwable throwable) {
        Builder builder =
                builder().state(HealthState.ERROR);

        // For a SafeLoggable, the log message becomes the message, and only args that are safe for
        // logging and non-null become params. For example, safe id=5, unsafe path and safe x=null
        // give params {id=5}.
        if (throwable instanceof SafeLoggable loggable) {
            builder.message(loggable.getLogMessage());

            for (Arg<?> arg : loggable.getArgs()) {
                if (arg.isSafeForLogging()) {
                    Object value = arg.getValue();

                    if (value != null) {
                        builder.putParams(arg.getName(), value);
                    }
                }
            }
        } else {
            // Any other throwable gets a fixed message, and its own message and args are dropped.
            builder.message("An exception was thrown when running health check");
        }

        return builder.build();
    }

    static Builder builder() {
        return new Builder();
    }

    class Builder extends ImmutableHealthCheckResult.Builder {}
}

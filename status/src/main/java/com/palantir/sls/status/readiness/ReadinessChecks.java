package com.palantir.sls.status.readiness;

public final class ReadinessChecks {

    private ReadinessChecks() {}

    /**
     * Creates a simple readiness check that runs a {@link Runnable} and reports the given message on success.
     */
    public static ReadinessCheck simpleCheck(Runnable check, String successMessage) {
        // The runnable signals failure by throwing; normal completion is reported as success with
        // the given message.
        return () -> {
            // An exception here propagates, and DefaultReadinessCheckRegistry turns it into an
            // unsuccessful result.
            check.run();

            return ReadinessCheckResult.builder()
                    .successful(true)
                    .message(successMessage)
                    .build();
        };
    }
}

/*
 * Holds a non-null secret string as a value: Jackson binds it through valueOf, and two instances
 * are equal exactly when their strings are equal, so a parsed secret can be compared with one
 * built in code.
 */
package com.palantir.sls.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.palantir.logsafe.Preconditions;

import javax.annotation.Nullable;

/**
 * The shared secret that guards the health endpoint. {@link #toString()} never shows it.
 */
public final class HealthCheckSharedSecret {
    private final String secret;

    private HealthCheckSharedSecret(String secret) {
        this.secret = Preconditions.checkNotNull(secret, "secret cannot be null");
    }

    /**
     * DELEGATING mode binds a bare JSON string such as "s3cret" to the single parameter, instead
     * of expecting a JSON object.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static HealthCheckSharedSecret valueOf(String secret) {
        return new HealthCheckSharedSecret(secret);
    }

    public String getSecret() {
        return secret;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return this == other
                || (other instanceof HealthCheckSharedSecret && secret.equals(((HealthCheckSharedSecret) other).secret));
    }

    @Override
    public int hashCode() {
        return secret.hashCode();
    }

    @Override
    public String toString() {
        return "HealthCheckSharedSecret{}";
    }
}

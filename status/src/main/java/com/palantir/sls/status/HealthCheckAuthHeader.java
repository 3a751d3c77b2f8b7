package com.palantir.sls.status;

import javax.annotation.Nullable;

/**
 * The secret presented in a request's {@code Authorization} header, as a raw value or as
 * {@code Bearer <secret>}.
 */
public final class HealthCheckAuthHeader {
    private static final String BEARER = "Bearer ";

    private final HealthCheckSharedSecret secret;

    private HealthCheckAuthHeader(HealthCheckSharedSecret secret) {
        this.secret = secret;
    }

    /** Null for an absent header, so the caller can refuse the request. */
    @Nullable
    public static HealthCheckAuthHeader valueOf(@Nullable String header) {
        if (header == null) {
            return null;
        }
        // Only an exact, case-sensitive "Bearer " prefix is removed: "Bearer abc" gives "abc",
        // while "bearer abc" is taken whole as the secret.
        String secret = header.startsWith(BEARER) ? header.substring(BEARER.length()) : header;
        return new HealthCheckAuthHeader(HealthCheckSharedSecret.valueOf(secret));
    }

    public HealthCheckSharedSecret getSecret() {
        return secret;
    }
}

// Stand-in for an external library the project cannot use: a bearer token's text.
package com.palantir.tokens.auth;

import java.util.Objects;

public final class BearerToken {
    private final String token;

    private BearerToken(String token) {
        this.token = token;
    }

    /** Any non-null text, unchanged. */
    public static BearerToken valueOf(String token) {
        // The auth-tokens library rejects text outside the bearer token syntax; this stub does
        // not.
        return new BearerToken(Objects.requireNonNull(token, "token"));
    }

    public String getToken() {
        return token;
    }
}

// Stand-in for an external library the project cannot use: an Authorization header's bearer token.
package com.palantir.tokens.auth;

public final class AuthHeader {
    private final BearerToken token;

    private AuthHeader(BearerToken token) {
        this.token = token;
    }

    public static AuthHeader of(BearerToken token) {
        return new AuthHeader(token);
    }

    public BearerToken getBearerToken() {
        return token;
    }
}

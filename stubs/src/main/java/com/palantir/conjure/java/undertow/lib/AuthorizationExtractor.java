// Stand-in for an external library the project cannot use: reads the bearer token of a request.
package com.palantir.conjure.java.undertow.lib;

import com.palantir.tokens.auth.AuthHeader;
import io.undertow.server.HttpServerExchange;

public interface AuthorizationExtractor {
    /** The {@code Authorization: Bearer <token>} header; a missing or malformed one is refused with 401. */
    AuthHeader header(HttpServerExchange exchange);
}

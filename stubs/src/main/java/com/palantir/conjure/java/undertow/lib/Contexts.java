// Stand-in for an external library the project cannot use: creates the context of a request.
package com.palantir.conjure.java.undertow.lib;

import io.undertow.server.HttpServerExchange;

public interface Contexts {
    RequestContext createContext(HttpServerExchange exchange, Endpoint endpoint);
}

// Stand-in for an external library the project cannot use: answers an exception thrown by an endpoint.
package com.palantir.conjure.java.undertow.lib;

import io.undertow.server.HttpServerExchange;

public interface ExceptionHandler {
    void handle(HttpServerExchange exchange, Throwable throwable);
}

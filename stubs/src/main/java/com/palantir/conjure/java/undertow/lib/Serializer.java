// Stand-in for an external library the project cannot use: writes a value as the response body.
package com.palantir.conjure.java.undertow.lib;

import io.undertow.server.HttpServerExchange;
import java.io.IOException;

@FunctionalInterface
public interface Serializer<T> {
    void serialize(T value, HttpServerExchange exchange) throws IOException;
}

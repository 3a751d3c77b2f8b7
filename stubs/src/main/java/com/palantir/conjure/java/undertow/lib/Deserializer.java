// Stand-in for an external library the project cannot use: reads a value from a request.
package com.palantir.conjure.java.undertow.lib;

import io.undertow.server.HttpServerExchange;
import java.io.IOException;

public interface Deserializer<T> {
    T deserialize(HttpServerExchange exchange) throws IOException;
}

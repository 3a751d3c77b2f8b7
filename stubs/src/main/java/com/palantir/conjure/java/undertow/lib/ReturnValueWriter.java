// Stand-in for an external library the project cannot use: writes an endpoint's return value.
package com.palantir.conjure.java.undertow.lib;

import io.undertow.server.HttpServerExchange;
import java.io.IOException;

public interface ReturnValueWriter<T> {
    void write(T value, HttpServerExchange exchange) throws IOException;
}

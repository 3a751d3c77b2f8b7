// Stand-in for an external library the project cannot use: one HTTP endpoint of a service.
package com.palantir.conjure.java.undertow.lib;

import io.undertow.server.HttpHandler;
import io.undertow.util.HttpString;

public interface Endpoint {
    HttpString method();

    /** The path, where a {@code {name}} segment is a path parameter. */
    String template();

    String serviceName();

    String name();

    HttpHandler handler();
}

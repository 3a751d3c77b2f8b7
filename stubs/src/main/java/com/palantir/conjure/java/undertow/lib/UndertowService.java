// Stand-in for an external library the project cannot use: the endpoint runtime's service, a source of endpoints.
package com.palantir.conjure.java.undertow.lib;

import java.util.List;

public interface UndertowService {
    List<Endpoint> endpoints(UndertowRuntime runtime);
}

// Stand-in for an external library the project cannot use: what the endpoint runtime gives its endpoints.
package com.palantir.conjure.java.undertow.lib;

public interface UndertowRuntime {
    BodySerDe bodySerDe();

    PlainSerDe plainSerDe();

    Contexts contexts();

    AuthorizationExtractor auth();
}

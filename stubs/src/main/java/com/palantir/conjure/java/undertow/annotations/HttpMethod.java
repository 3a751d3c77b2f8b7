// Stand-in for an external library the project cannot use: the HTTP methods of endpoint annotations.
package com.palantir.conjure.java.undertow.annotations;

public enum HttpMethod {
    /**
     * Only GET here, while the library's enum also has POST, PUT and DELETE.
     */
    GET
}

// Stand-in for an external library the project cannot use: Jackson set-up helpers.
package com.palantir.conjure.java.serialization;

import com.fasterxml.jackson.core.JsonFactory;

public final class ObjectMappers {
    private ObjectMappers() {}

    /** A new factory on each call, since an ObjectMapper binds the factory to itself. */
    public static JsonFactory jsonFactory() {
        return new JsonFactory();
    }
}

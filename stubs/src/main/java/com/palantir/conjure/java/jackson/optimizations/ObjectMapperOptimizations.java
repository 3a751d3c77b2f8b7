// Stand-in for an external library the project cannot use: modules that only make Jackson faster.
package com.palantir.conjure.java.jackson.optimizations;

import com.fasterxml.jackson.databind.Module;
import java.util.List;

public final class ObjectMapperOptimizations {
    private ObjectMapperOptimizations() {}

    /** No modules: they would change speed, not output. */
    public static List<Module> createModules() {
        return List.of();
    }
}

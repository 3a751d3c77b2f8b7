// Stand-in for an external library the project cannot use: supplies metadata for metric exemplars.
package com.palantir.tritium.metrics.registry;

import javax.annotation.Nullable;

public interface ExemplarMetadataProvider<T> {
    @Nullable
    T collect();
}

// Stand-in for an external library the project cannot use: reads plain (header and parameter) values.
package com.palantir.conjure.java.undertow.lib;

import javax.annotation.Nullable;

public interface PlainSerDe {
    /** The first value, or null when there are none. */
    @Nullable
    String deserializeString(@Nullable Iterable<String> values);
}

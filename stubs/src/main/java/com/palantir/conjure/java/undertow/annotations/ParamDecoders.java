// Stand-in for an external library the project cannot use: parameter decoders.
package com.palantir.conjure.java.undertow.annotations;

import com.palantir.conjure.java.undertow.lib.PlainSerDe;
import java.util.function.Function;

public final class ParamDecoders {
    private ParamDecoders() {}

    /** Applies the factory to the value. */
    public static <T> ParamDecoder<T> complexParamDecoder(PlainSerDe serde, Function<String, T> factory) {
        return factory::apply;
    }
}

// Stand-in for an external library the project cannot use: decodes one parameter value.
package com.palantir.conjure.java.undertow.annotations;

public interface ParamDecoder<T> {
    T decode(String value);
}

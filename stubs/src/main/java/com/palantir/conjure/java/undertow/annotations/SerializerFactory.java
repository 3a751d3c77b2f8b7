// Stand-in for an external library the project cannot use: makes the serializer of an endpoint's return value.
package com.palantir.conjure.java.undertow.annotations;

import com.palantir.conjure.java.undertow.lib.Endpoint;
import com.palantir.conjure.java.undertow.lib.Serializer;
import com.palantir.conjure.java.undertow.lib.TypeMarker;
import com.palantir.conjure.java.undertow.lib.UndertowRuntime;

public interface SerializerFactory<T> {
    <S extends T> Serializer<S> serializer(TypeMarker<S> type, UndertowRuntime runtime, Endpoint endpoint);
}

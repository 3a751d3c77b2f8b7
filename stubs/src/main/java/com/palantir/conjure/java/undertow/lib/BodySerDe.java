// Stand-in for an external library the project cannot use: writes response bodies in the runtime's encoding.
package com.palantir.conjure.java.undertow.lib;

public interface BodySerDe {
    <T> Serializer<T> serializer(TypeMarker<T> type);

    <T> Serializer<T> serializer(TypeMarker<T> type, Endpoint endpoint);
}

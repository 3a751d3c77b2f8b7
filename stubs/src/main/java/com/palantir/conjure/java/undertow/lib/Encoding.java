// Stand-in for an external library the project cannot use: a body encoding, such as JSON.
package com.palantir.conjure.java.undertow.lib;

public interface Encoding {
    <T> Serializer<T> serializer(TypeMarker<T> type);
}

// Stand-in for an external library the project cannot use: captures a full generic type from an anonymous subclass.
package com.palantir.conjure.java.undertow.lib;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeMarker<T> {
    private final Type type;

    protected TypeMarker() {
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public final Type getType() {
        return type;
    }
}

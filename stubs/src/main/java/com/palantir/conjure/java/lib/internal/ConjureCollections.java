// Stand-in for an external library the project cannot use: list helpers for the log record builders.
package com.palantir.conjure.java.lib.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ConjureCollections {
    private ConjureCollections() {}

    public static <T> List<T> newList() {
        return new ArrayList<>();
    }

    public static <T> List<T> newList(Iterable<? extends T> source) {
        List<T> list = new ArrayList<>();
        addAll(list, source);
        return list;
    }

    public static <T> void addAll(Collection<T> target, Iterable<? extends T> source) {
        for (T element : source) {
            target.add(element);
        }
    }

    public static <T> List<T> unmodifiableList(List<T> list) {
        return Collections.unmodifiableList(list);
    }
}

// Stand-in for an external library the project cannot use: the current thread's trace.
package com.palantir.tracing;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;
import javax.annotation.Nullable;

public final class Tracer {
    /** The trace of each thread: its id and the ids of its open spans, innermost last. */
    private static final ThreadLocal<Trace> CURRENT = new ThreadLocal<>();

    private Tracer() {}

    public static boolean isTraceObservable() {
        return CURRENT.get() != null;
    }

    public static String getTraceId() {
        return CURRENT.get().traceId;
    }

    /** A copy of this thread's trace, to be installed in another thread. */
    @Nullable
    static Trace copy() {
        Trace trace = CURRENT.get();
        return trace == null ? null : new Trace(trace.traceId, new ArrayDeque<>(trace.openSpans));
    }

    /** Installs the trace in this thread and returns the one it had. */
    @Nullable
    static Trace swap(@Nullable Trace trace) {
        Trace previous = CURRENT.get();
        CURRENT.set(trace);
        return previous;
    }

    /** Opens a span, starting a trace when the thread has none, and returns the trace it had. */
    @Nullable
    static Trace openSpan() {
        Trace previous = copy();
        Trace trace = CURRENT.get();
        if (trace == null) {
            trace = new Trace(UUID.randomUUID().toString().replace("-", ""), new ArrayDeque<>());
            CURRENT.set(trace);
        }
        trace.openSpans.addLast(UUID.randomUUID().toString().substring(0, 16));
        return previous;
    }

    static final class Trace {
        private final String traceId;
        private final Deque<String> openSpans;

        private Trace(String traceId, Deque<String> openSpans) {
            this.traceId = traceId;
            this.openSpans = openSpans;
        }
    }
}

// Stand-in for an external library the project cannot use: a span open until closed.
package com.palantir.tracing;

public final class CloseableTracer implements AutoCloseable {
    private final Tracer.Trace previous;

    private CloseableTracer(Tracer.Trace previous) {
        this.previous = previous;
    }

    /** Opens a span on this thread, starting a trace when it has none. */
    public static CloseableTracer startSpan(String operation) {
        // The operation is ignored here, unlike tracing-java, which names the span with it.
        return new CloseableTracer(Tracer.openSpan());
    }

    /** Ends the span and restores the thread's earlier trace. */
    @Override
    public void close() {
        Tracer.swap(previous);
    }
}

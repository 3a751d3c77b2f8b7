// Stand-in for an external library the project cannot use: receives finished spans.
package com.palantir.tracing.api;

public interface SpanObserver {
    void consume(Span span);
}

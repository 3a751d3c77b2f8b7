// Stand-in for an external library the project cannot use: a finished span.
package com.palantir.tracing.api;

import java.util.Map;
import java.util.Optional;

public final class Span {
    private final String traceId;
    private final Optional<String> parentSpanId;
    private final String spanId;
    private final SpanType type;
    private final String operation;
    private final long startTimeMicroSeconds;
    private final long durationNanoSeconds;
    private final Map<String, String> metadata;

    /**
     * This stub exposes a public constructor that accepts nulls, unlike the tracing library's
     * Span, an Immutables class built through a builder that rejects null attributes.
     */
    public Span(
            String traceId,
            Optional<String> parentSpanId,
            String spanId,
            SpanType type,
            String operation,
            long startTimeMicroSeconds,
            long durationNanoSeconds,
            Map<String, String> metadata) {
        this.traceId = traceId;
        this.parentSpanId = parentSpanId;
        this.spanId = spanId;
        this.type = type;
        this.operation = operation;
        this.startTimeMicroSeconds = startTimeMicroSeconds;
        this.durationNanoSeconds = durationNanoSeconds;
        this.metadata = metadata;
    }

    public String getTraceId() {
        return traceId;
    }

    public Optional<String> getParentSpanId() {
        return parentSpanId;
    }

    public String getSpanId() {
        return spanId;
    }

    public SpanType type() {
        return type;
    }

    public String getOperation() {
        return operation;
    }

    public long getStartTimeMicroSeconds() {
        return startTimeMicroSeconds;
    }

    public long getDurationNanoSeconds() {
        return durationNanoSeconds;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}

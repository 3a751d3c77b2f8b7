package com.palantir.sls.logging.trace;

import com.palantir.sls.spec.logging.TraceLogV1;
import com.palantir.tracing.api.SpanObserver;

import java.util.function.Consumer;

/**
 * A subscriber for trace logs, which also acts as a {@link SpanObserver}.
 */
public interface TraceLogSubscriber extends SpanObserver, Consumer<TraceLogV1> {}

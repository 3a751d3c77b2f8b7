/*
 * Single-method callback that receives a trace log together with an Entity wrapper.
 */
package com.palantir.sls.logging.trace;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.spec.logging.TraceLogV1;

@FunctionalInterface
public interface WrappedTraceLogSubscriber {
    void accept(Entity entity, TraceLogV1 traceLog);
}

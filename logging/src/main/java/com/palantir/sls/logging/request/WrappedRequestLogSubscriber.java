/*
 * Callback that receives a version two request log together with an Entity wrapper.
 */
package com.palantir.sls.logging.request;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.spec.logging.RequestLogV2;

public interface WrappedRequestLogSubscriber {
    void accept(Entity entity, RequestLogV2 request);
}

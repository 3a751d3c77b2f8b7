/*
 * Callback that receives per-request logs in either of two spec versions, with one overload for
 * each.
 */
package com.palantir.sls.logging.request;

import com.palantir.sls.spec.logging.RequestLogV1;
import com.palantir.sls.spec.logging.RequestLogV2;

/**
 * A subscriber for per-request logs.
 */
public interface RequestLogSubscriber {
    void accept(RequestLogV1 request);
    void accept(RequestLogV2 request);
}

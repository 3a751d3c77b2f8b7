/*
 * Single-method callback that receives a service log together with an Entity wrapper.
 */
package com.palantir.sls.logging.service;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.spec.logging.ServiceLogV1;

@FunctionalInterface
public interface WrappedServiceLogSubscriber {
    void accept(Entity entity, ServiceLogV1 serviceLog);
}

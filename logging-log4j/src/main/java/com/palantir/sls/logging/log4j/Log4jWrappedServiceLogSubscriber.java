/*
 * Single shared subscriber that logs each wrapped service log as JSON at info level through this
 * class's LogManager logger. A marker tags every record so configuration can route it apart from
 * other output.
 */
package com.palantir.sls.logging.log4j;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.service.WrappedServiceLogSubscriber;
import com.palantir.sls.spec.logging.ServiceLogV1;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

public enum Log4jWrappedServiceLogSubscriber implements WrappedServiceLogSubscriber {
    INSTANCE;

    private static final Logger wrappedMessageLogger = LogManager.getLogger(Log4jWrappedServiceLogSubscriber.class);
    /**
     * The marker name is fixed, so filters can select these records by it.
     */
    private static final Marker MARKER = MarkerManager.getMarker("SLS_WRAPPED_SERVICE");

    @Override
    public void accept(Entity entity, ServiceLogV1 serviceLog) {
        wrappedMessageLogger.info(MARKER, new JsonMessage(entity, serviceLog));
    }
}

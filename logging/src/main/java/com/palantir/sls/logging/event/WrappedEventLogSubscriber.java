package com.palantir.sls.logging.event;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.spec.logging.EventLogV2;

/**
 * An {@link EventLogSubscriber EventLogSubscriber-like} interface that allows attributing {@link EventLogV2} messages
 * to additional application-specific metadata wrapped by an {@link Entity}.
 */
@FunctionalInterface
public interface WrappedEventLogSubscriber {

    /**
     * Called once per event sent with an entity; the entity carries application metadata for that
     * event.
     */
    void accept(Entity entity, EventLogV2 eventLog);
}

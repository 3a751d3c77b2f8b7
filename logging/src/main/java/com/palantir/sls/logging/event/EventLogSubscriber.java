package com.palantir.sls.logging.event;

import com.palantir.sls.spec.logging.EventLogV2;

import java.util.function.Consumer;

/**
 * Basic {@link EventLogV2} sink. This mechanism does not support subscriber-specific logging
 * attributes set by {@link EventLogger#event(com.palantir.sls.logging.Entity, EventLogV2)}, see also {@link
 * WrappedEventLogSubscriber}.
 */
public interface EventLogSubscriber extends Consumer<EventLogV2> {}

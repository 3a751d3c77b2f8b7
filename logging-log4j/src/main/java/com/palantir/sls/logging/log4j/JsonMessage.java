/*
 * Log4j object message that carries a log payload plus an optional entity, which
 * JacksonObjectMapperLayout uses to decide whether to wrap the payload.
 */
package com.palantir.sls.logging.log4j;

import com.palantir.sls.logging.Entity;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.message.AsynchronouslyFormattable;
import org.apache.logging.log4j.message.ObjectMessage;

/**
 * The annotation lets Log4j format this message asynchronously rather than on the logging thread.
 */
@AsynchronouslyFormattable
class JsonMessage extends ObjectMessage {

    private final @Nullable Entity entity;

    JsonMessage(@Nullable Entity entity, Object obj) {
        super(obj);
        this.entity = entity;
    }

    JsonMessage(Object obj) {
        this(null, obj);
    }

    @CheckForNull
    Entity entity() {
        return entity;
    }
}

/*
 * Carries a value together with the Encoder that writes it as text. The layout calls formatTo to
 * append the encoded form to its own builder.
 */
package com.palantir.sls.logging.log4j;

import com.palantir.sls.logging.audit.Encoder;

import org.apache.logging.log4j.message.AsynchronouslyFormattable;
import org.apache.logging.log4j.message.ObjectMessage;
import org.apache.logging.log4j.util.StringBuilderFormattable;

/**
 * Lets log4j format this message later on another thread, so the value must not change after it is
 * logged.
 */
@AsynchronouslyFormattable
final class CustomAuditMessage<T> extends ObjectMessage implements StringBuilderFormattable {

    private final T value;
    private final Encoder<T> encoder;

    CustomAuditMessage(T value, Encoder<T> encoder) {
        super(value);
        this.value = value;
        this.encoder = encoder;
    }

    @Override
    public void formatTo(StringBuilder stringBuilder) {
        encoder.encode(value, stringBuilder);
    }

}

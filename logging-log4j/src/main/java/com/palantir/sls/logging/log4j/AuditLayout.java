/*
 * Turns audit log events into UTF-8 JSON text, choosing a path by message type. A JsonMessage is
 * handed whole to the Jackson layout. A CustomAuditMessage writes itself into the layout's
 * reusable StringBuilder, and that length is recorded as a size metric. Any other message type
 * throws. toSerializable and encode branch identically; they differ only in returning a String
 * versus writing straight to the destination.
 */
package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.UnsafeArg;
import com.palantir.logsafe.exceptions.SafeRuntimeException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.ByteBufferDestination;
import org.apache.logging.log4j.message.Message;

/**
 * A layout supporting JsonMessage based messages and
 * CustomAuditMessage based messages.
 */
final class AuditLayout extends AbstractStringLayout {

    /**
     * Label passed to LogSizeMetrics so the sizes recorded here are tagged as audit output.
     */
    private static final String AUDIT_LOG_TYPE = "audit";
    private final JacksonObjectMapperLayout jacksonObjectMapperLayout;
    private final LogSizeMetrics logSizeMetrics;

    AuditLayout(JacksonObjectMapperLayout jacksonObjectMapperLayout, Log4jLoggingMetrics metrics) {
        super(StandardCharsets.UTF_8);
        this.jacksonObjectMapperLayout = Preconditions.checkNotNull(jacksonObjectMapperLayout,
                "JacksonObjectMapperLayout is required");
        this.logSizeMetrics = new LogSizeMetrics(
                Preconditions.checkNotNull(metrics, "Log4jLoggingMetrics is required"), AUDIT_LOG_TYPE);
    }

    @Override
    public String toSerializable(LogEvent event) {
        Message message = event.getMessage();
        if (message instanceof JsonMessage) {
            return jacksonObjectMapperLayout.toSerializable(event);
        } else if (message instanceof CustomAuditMessage) {
            // The builder comes from AbstractStringLayout and is reused, so the text must be
            // copied out with toString before it is returned.
            StringBuilder stringBuilder = getStringBuilder();
            ((CustomAuditMessage<?>) message).formatTo(stringBuilder);
            // The size is counted in chars, not encoded bytes: for example, "é" counts as 1 here
            // although UTF-8 writes 2 bytes. The JsonMessage branch records no size in this class.
            logSizeMetrics.update(stringBuilder.length());
            return stringBuilder.toString();
        } else {
            throw new SafeRuntimeException("Received unexpected message type",
                    UnsafeArg.of("type", message.getClass()));
        }
    }

    @Override
    public String getContentType() {
        // Declared as JSON for both branches, whichever one produced the text.
        return "application/json";
    }

    @Override
    public Map<String,String> getContentFormat() {
        return Collections.emptyMap();
    }

    @Override
    public void encode(LogEvent source, ByteBufferDestination destination) {
        Message message = source.getMessage();
        if (message instanceof JsonMessage) {
            jacksonObjectMapperLayout.encode(source, destination);
        } else if (message instanceof CustomAuditMessage) {
            StringBuilder stringBuilder = getStringBuilder();
            ((CustomAuditMessage<?>) message).formatTo(stringBuilder);
            logSizeMetrics.update(stringBuilder.length());
            // Encodes the builder straight into the destination without building an intermediate
            // String.
            getStringBuilderEncoder().encode(stringBuilder, destination);
        } else {
            throw new SafeRuntimeException("Received unexpected message type",
                    UnsafeArg.of("type", message.getClass()));

        }
    }
}

/*
 * Renders Log4j events that carry a JsonMessage as one line of JSON each, for a log type given to
 * the builder. The builder picks the Jackson mapper and size metrics. The constructor turns the
 * optional log envelope into a function that decides whether the payload is written bare or
 * wrapped with an entity. Both toSerializable and encode fill Log4j's reused string builder
 * through writeToStringBuilder, then shrink it with trimToMaxSize. Events whose message is not a
 * JsonMessage produce no output, only a status warning.
 */
package com.palantir.sls.logging.log4j;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.Unsafe;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.LogEnvelope;
import com.palantir.sls.logging.WrappedLogs;
import com.palantir.sls.logging.jackson.AllowedSafety;
import com.palantir.sls.logging.jackson.SlsLoggingObjectMappers;
import com.palantir.sls.spec.logging.AuditLogV2;
import com.palantir.sls.spec.logging.AuditLogV3;
import com.palantir.sls.spec.logging.DiagnosticLogV1;
import com.palantir.sls.spec.logging.EventLogV2;
import com.palantir.sls.spec.logging.MetricLogV1;
import com.palantir.sls.spec.logging.RequestLogV2;
import com.palantir.sls.spec.logging.ServiceLogV1;
import com.palantir.sls.spec.logging.TraceLogV1;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.ByteBufferDestination;
import org.apache.logging.log4j.core.util.StringBuilderWriter;
import org.apache.logging.log4j.message.Message;

final class JacksonObjectMapperLayout extends AbstractStringLayout {

    private final ObjectMapper mapper;
    /**
     * Maps a message to the object that is actually serialized, either the bare payload or an
     * entity-wrapped log; it is fixed once at construction from the envelope.
     */
    private final Function<JsonMessage, Object> envelopeWrapper;
    private final LogSizeMetrics logSizeMetrics;

    static Builder builder() {
        return new Builder();
    }

    static final class Builder {

        /**
         * When true, build uses the plain mapper instead of the JavaScript-safe one; it is false
         * by default.
         */
        private boolean unsafeLongs = false;
        private @Nullable String type;
        private Optional<LogEnvelope> logEnvelope = Optional.empty();
        private @Nullable TaggedMetricRegistry metrics;

        private Builder() {}

        Builder setUnsafeLongs(boolean unsafeLongs) {
            this.unsafeLongs = unsafeLongs;
            return this;
        }

        Builder type(String value) {
            this.type = value;
            return this;
        }

        Builder logEnvelope(Optional<LogEnvelope> value) {
            this.logEnvelope = value;
            return this;
        }

        Builder metrics(TaggedMetricRegistry value) {
            this.metrics = value;
            return this;
        }

        /**
         * Fails fast if type or metrics were never set, while the envelope may stay empty. Both
         * mapper choices are built with AllowedSafety.UNSAFE and the same registry and type.
         */
        JacksonObjectMapperLayout build() {
            String nonNullType = Preconditions.checkNotNull(this.type, "type is required");
            TaggedMetricRegistry registry = Preconditions.checkNotNull(this.metrics, "TaggedMetricRegistry is required");
            LogSizeMetrics logSizeMetrics = new LogSizeMetrics(Log4jLoggingMetrics.of(registry), nonNullType);
            return new JacksonObjectMapperLayout(
                    unsafeLongs
                            ? SlsLoggingObjectMappers.newObjectMapper(registry, nonNullType, AllowedSafety.UNSAFE)
                            : SlsLoggingObjectMappers.newJavaScriptSafeObjectMapper(
                                    registry, nonNullType, AllowedSafety.UNSAFE),
                    logEnvelope,
                    logSizeMetrics);
        }
    }

    private JacksonObjectMapperLayout(
            ObjectMapper mapper, Optional<LogEnvelope> maybeLogEnvelope, LogSizeMetrics logSizeMetrics) {
        super(StandardCharsets.UTF_8);
        this.mapper = mapper;
        // With an entity envelope, every line is wrapped, and a message's own entity wins over the
        // envelope's: a message tagged A under an envelope for B is wrapped with A, and an
        // untagged one with B. Without an envelope, noEnvelope wraps only messages that carry an
        // entity.
        this.envelopeWrapper = maybeLogEnvelope
                .map(logEnvelope -> logEnvelope.<Function<JsonMessage, Object>>visit(
                        new LogEnvelope.Visitor<Function<JsonMessage, Object>>() {
                            @Override
                            public Function<JsonMessage, Object> visitEntity(Entity entity) {
                                return jsonMessage -> wrapLogline(
                                        MoreObjects.firstNonNull(jsonMessage.entity(), entity),
                                        jsonMessage.getParameter());
                            }
                        }))
                .orElse(JacksonObjectMapperLayout::noEnvelope);
        this.logSizeMetrics = logSizeMetrics;
    }

    @Override
    public @Nullable byte[] getFooter() {
        return null;
    }

    @Override
    public @Nullable byte[] getHeader() {
        return null;
    }

    @Override
    public byte[] toByteArray(LogEvent event) {
        return toSerializable(event).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toSerializable(LogEvent event) {
        // getStringBuilder hands back Log4j's reused builder already emptied, so no text carries
        // over from a previous event.
        StringBuilder sb = getStringBuilder();
        writeToStringBuilder(event, sb);
        // The string is taken before trimToMaxSize, which may cut an oversized reused builder down
        // and would otherwise truncate the result.
        String result = sb.toString();
        trimToMaxSize(sb);
        return result;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public Map<String, String> getContentFormat() {
        return Collections.emptyMap();
    }

    @Override
    public void encode(LogEvent source, ByteBufferDestination destination) {
        StringBuilder sb = getStringBuilder();
        writeToStringBuilder(source, sb);
        // Bytes reach the destination before the builder is trimmed, for the same reason as in
        // toSerializable.
        getStringBuilderEncoder().encode(sb, destination);
        trimToMaxSize(sb);
    }

    /**
     * Appends one JSON line for the event to sb, or nothing when the message is not a JsonMessage.
     */
    private void writeToStringBuilder(LogEvent source, StringBuilder sb) {
        Message message = source.getMessage();
        if (message instanceof JsonMessage) {
            JsonMessage jsonMessage = (JsonMessage) message;
            try {
                mapper.writeValue(new StringBuilderWriter(sb), envelopeWrapper.apply(jsonMessage));
                // Every line ends in a newline, and the size metric records the length including
                // it: 120 characters of JSON are recorded as 121.
                sb.append('\n');
                logSizeMetrics.update(sb.length());
            } catch (IOException e) {
                // On a write failure the newline still ends whatever was partly written, and the
                // size metric is not updated. Only the payload's class is logged, because the
                // payload itself is marked unsafe.
                sb.append('\n');
                @Unsafe
                Object messageJsonObject = jsonMessage.getParameter();
                SafeStatusLogger.INSTANCE.warn(
                        "Failed to log message {}", e, messageJsonObject == null ? null : messageJsonObject.getClass());
            }
        } else {
            // Nothing is appended here, so this event renders as an empty string or zero bytes.
            SafeStatusLogger.INSTANCE.warn(
                    "Received unexpected message type '{}', expected a JsonMessage", message.getClass());
        }
    }

    /**
     * Used when no envelope is configured: it wraps only if the message carries its own entity,
     * and otherwise returns the bare payload.
     */
    private static Object noEnvelope(JsonMessage jsonMessage) {
        if (jsonMessage.entity() != null) {
            return wrapLogline(jsonMessage.entity(), jsonMessage.getParameter());
        }
        return jsonMessage.getParameter();
    }

    /**
     * Wraps the known SLS log types with the entity through WrappedLogs.v1. Any other object comes
     * back unchanged and the entity is dropped.
     */
    private static Object wrapLogline(Entity entity, Object logLine) {
        if (logLine instanceof RequestLogV2) {
            return WrappedLogs.v1(entity, (RequestLogV2) logLine);
        } else if (logLine instanceof ServiceLogV1) {
            return WrappedLogs.v1(entity, (ServiceLogV1) logLine);
        } else if (logLine instanceof EventLogV2) {
            return WrappedLogs.v1(entity, (EventLogV2) logLine);
        } else if (logLine instanceof MetricLogV1) {
            return WrappedLogs.v1(entity, (MetricLogV1) logLine);
        } else if (logLine instanceof TraceLogV1) {
            return WrappedLogs.v1(entity, (TraceLogV1) logLine);
        } else if (logLine instanceof DiagnosticLogV1) {
            return WrappedLogs.v1(entity, (DiagnosticLogV1) logLine);
        } else if (logLine instanceof AuditLogV2) {
            return WrappedLogs.v1(entity, (AuditLogV2) logLine);
        } else if (logLine instanceof AuditLogV3) {
            return WrappedLogs.v1(entity, (AuditLogV3) logLine);
        } else {
            return logLine;
        }
    }
}

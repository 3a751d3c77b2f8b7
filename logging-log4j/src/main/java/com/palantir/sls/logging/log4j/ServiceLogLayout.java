/*
 * Log4j layout plugin "SlsServiceLayout" that turns each event into one service log entry. Events
 * whose message is a JsonMessage are delegated to a JacksonObjectMapperLayout of type "service".
 * All other events are written by ServiceLogEncoder into the string builder that
 * AbstractStringLayout reuses. Both paths mark the level meter first, but only the encoder path
 * records entry length. toSerializable returns a String, while encode writes straight into a byte
 * destination. The Builder supplies defaults for every setting, so a configuration with no
 * attributes still builds.
 */
package com.palantir.sls.logging.log4j;

import com.google.common.annotations.VisibleForTesting;
import com.palantir.constant.strings.lib.ConstantStrings;
import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.LogEnvelope;
import com.palantir.sls.logging.redaction.StackTraceElementRedactor;
import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.layout.ByteBufferDestination;

@Plugin(name = "SlsServiceLayout", category = "Core", elementType = "layout", printObject = true)
public final class ServiceLogLayout extends AbstractStringLayout {

    private static final String CONTENT_TYPE = "application/json";

    private final ServiceLogEncoder encoder;
    private final JacksonObjectMapperLayout jsonLayout;
    private final ServiceLogInstrumentation instrumentation;

    private ServiceLogLayout(Builder builder) {
        // UTF-8 is the charset the inherited string builder encoder uses when encode writes bytes.
        super(StandardCharsets.UTF_8);
        // The same registry feeds the encoder, the JSON layout and these metrics, so all of them
        // report together.
        Log4jLoggingMetrics metrics = Log4jLoggingMetrics.of(builder.taggedMetrics);
        encoder = new ServiceLogEncoder(
                builder.taggedMetrics,
                builder.redactor,
                builder.stringSafetyValidator,
                builder.envelope,
                builder.tags);
        instrumentation = new ServiceLogInstrumentation(metrics);
        jsonLayout = JacksonObjectMapperLayout.builder()
                .metrics(builder.taggedMetrics)
                .type("service")
                .logEnvelope(builder.envelope)
                .build();
    }

    /**
     * Formats the LogEvent as a string.
     *
     * @param event The LogEvent.
     * @return The formatted event as a string.
     */
    @Override
    public String toSerializable(LogEvent event) {
        // The level is counted before the format dispatch, so JSON messages are counted too.
        instrumentation.mark(event);
        if (event.getMessage() instanceof JsonMessage) {
            return jsonLayout.toSerializable(event);
        } else {
            // AbstractStringLayout hands back a cleared builder per thread, so no state leaks from
            // the previous event.
            StringBuilder text = getStringBuilder();
            encoder.appendEvent(event, text);
            // This is the UTF-16 character count, not the encoded byte count, so a multi-byte
            // character counts as one.
            instrumentation.length(text.length());
            // A copy is needed because the builder is reused for the next event on this thread.
            return text.toString();
        }
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getContentFormat() {
        return Collections.emptyMap();
    }

    @Override
    public void encode(LogEvent source, ByteBufferDestination destination) {
        instrumentation.mark(source);
        if (source.getMessage() instanceof JsonMessage) {
            jsonLayout.encode(source, destination);
        } else {
            StringBuilder text = getStringBuilder();
            encoder.appendEvent(source, text);
            instrumentation.length(text.length());
            // Encodes the characters to UTF-8 directly into the destination, without building an
            // intermediate String.
            getStringBuilderEncoder().encode(text, destination);
        }
    }

    @PluginBuilderFactory
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder implements org.apache.logging.log4j.core.util.Builder<ServiceLogLayout> {

        /**
         * Defaults to the process-wide shared registry.
         */
        private TaggedMetricRegistry taggedMetrics = SharedTaggedMetricRegistries.getSingleton();
        /**
         * This default also lets expanded NullPointerException messages appear in stack traces,
         * because isSafeNullPointerException allows them only under REDACT_NOTHING.
         */
        private StackTraceElementRedactor redactor = StackTraceElementRedactor.REDACT_NOTHING;
        /**
         * When empty, no envelope is passed to either the encoder or the JSON layout.
         */
        private Optional<LogEnvelope> envelope = Optional.empty();
        private Optional<ServiceLogTagProducer> tags = Optional.empty();
        /**
         * Treats a string as safe only when ConstantStrings reports it as a compile-time constant.
         */
        private StringSafetyValidator stringSafetyValidator = ConstantStrings::isCompileTimeConstant;

        /**
         * The {@link TaggedMetricRegistry} which will contain the metrics produced by this class.
         */
        public Builder taggedMetrics(TaggedMetricRegistry value) {
            // Null is rejected at set time; together with the non-null defaults, this means build
            // never sees a null field.
            this.taggedMetrics = Preconditions.checkNotNull(value, "TaggedMetricRegistry is required");
            return this;
        }

        /**
         * The {@link StackTraceElementRedactor} which will be used to redact the stack traces.
         */
        public Builder stackTraceElementRedactor(StackTraceElementRedactor value) {
            this.redactor = Preconditions.checkNotNull(value, "StackTraceElementRedactor is required");
            return this;
        }

        /** @see LogEnvelope */
        public Builder envelope(Optional<LogEnvelope> value) {
            this.envelope = Preconditions.checkNotNull(value, "value is required");
            return this;
        }

        /** Sets the {@link ServiceLogTagProducer} to add global tags to service logs. */
        public Builder tags(Optional<ServiceLogTagProducer> value) {
            this.tags = Preconditions.checkNotNull(value, "value is required");
            return this;
        }

        // By default a string is considered safe to log when it is a compile-time constant.
        @VisibleForTesting
        Builder stringSafetyValidator(StringSafetyValidator value) {
            this.stringSafetyValidator = Preconditions.checkNotNull(value, "value is required");
            return this;
        }

        @Override
        public ServiceLogLayout build() {
            return new ServiceLogLayout(this);
        }
    }
}

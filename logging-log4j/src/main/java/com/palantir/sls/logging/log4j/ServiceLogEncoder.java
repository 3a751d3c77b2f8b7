/*
 * Turns one log4j event into a single line of service-log JSON ("service.1"), optionally wrapped
 * in an entity envelope, by appending into a caller-supplied StringBuilder. appendEvent writes
 * fixed fields first, then a safe "params" object and an "unsafeParams" object. Each of those is
 * filled by walking the event's context data, then its message parameters or map entries, then its
 * throwable graph, and passing each value to a ParameterEncoder that picks a JSON form by type. A
 * message counts as safe only through a Safe marker or a format string the validator accepts;
 * otherwise the message field is "{}" and the full formatted text moves to unsafeParams under key
 * "0". Static consumer lambdas reach the current event, encoder and buffer through a per-thread
 * ParameterState, so setup must come before each traversal and clear after it.
 */
package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Meter;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Strings;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.logsafe.Arg;
import com.palantir.logsafe.DoNotLog;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.Safe;
import com.palantir.logsafe.SafeLoggable;
import com.palantir.logsafe.Unsafe;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.InstallationLocator;
import com.palantir.sls.logging.KnownMdcExtractor;
import com.palantir.sls.logging.LogEnvelope;
import com.palantir.sls.logging.LoggingMetrics;
import com.palantir.sls.logging.ServiceLogs;
import com.palantir.sls.logging.jackson.AllowedSafety;
import com.palantir.sls.logging.jackson.SlsLoggingObjectMappers;
import com.palantir.sls.logging.redaction.StackTraceElementRedactor;
import com.palantir.tokens.auth.AuthHeader;
import com.palantir.tokens.auth.BearerToken;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.pattern.DatePatternConverter;
import org.apache.logging.log4j.core.util.StringBuilderWriter;
import org.apache.logging.log4j.core.util.datetime.FixedDateFormat;
import org.apache.logging.log4j.message.MapMessage;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterConsumer;
import org.apache.logging.log4j.message.ParameterVisitable;
import org.apache.logging.log4j.message.ReusableMessage;
import org.apache.logging.log4j.util.StringBuilderFormattable;
import org.apache.logging.log4j.util.StringBuilders;
import org.apache.logging.log4j.util.TriConsumer;

/**
 * Per-configuration encoder: the constructor builds the encoders, origin extractor, envelope and
 * tag writer once, and appendEvent reuses them for every event.
 */
final class ServiceLogEncoder {

    private static final String TYPE = "service";
    private static final String REDACTED_ORIGIN = "[redacted]";
    /**
     * An event counts as marked safe when its marker is this marker or has it as an ancestor,
     * because isInstanceOf also walks marker parents.
     */
    private static final Marker SAFE_MARKER = MarkerManager.getMarker(Safe.class.getName());
    private static final StringValueFormatter<CharSequence> CHARSEQ_VALUE_FORMATTER =
            (charSequence, sb) -> sb.append(charSequence);
    /**
     * Built once for the class, so every encoder formats timestamps the same way.
     */
    private static final DatePatternConverter DATE_PATTERN_CONVERTER = initializeDatePatternConverter();
    /**
     * One reusable state per thread; appendParams and appendUnsafeParams set it up, traverse, and
     * clear it in a finally block so no event or buffer is held after use.
     */
    private static final ThreadLocal<ParameterState> PARAMETER_STATE = ThreadLocal.withInitial(ParameterState::new);

    /**
     * For map messages only Args flagged safe reach "params", keyed by the map key; plain map
     * values and unsafe Args are left to UNSAFE_MAP_CONSUMER.
     */
    private static final TriConsumer<String, Object, ParameterState> SAFE_MAP_CONSUMER = (key, object, state) -> {
        if (object instanceof Arg<?> arg) {
            if (arg.isSafeForLogging()) {
                state.appendParameter(key, arg.getValue(), true);
            }
        }
    };

    /**
     * Positional parameters reach "params" only as safe Args, keyed by the Arg's own name; the
     * position is ignored, and non-Arg values go only to the unsafe side.
     */
    private static final ParameterConsumer<ParameterState> SAFE_PARAMETER_CONSUMER = (Object value, int _i, ParameterState state) -> {
        if (value instanceof Arg<?> arg) {
            if (arg.isSafeForLogging()) {
                state.appendParameter(arg.getName(), arg.getValue(), true);
            }
        }
    };

    /**
     * Context entries already written as top-level fields (per isHandledMdcKey) are skipped; of
     * the rest, only keys KnownMdcExtractor recognises are written, under its mapped key, and a
     * null extracted value drops the entry. Complex encoding is off, so non-primitive values fall
     * back to toString.
     */
    private static final TriConsumer<String, String, ParameterState> SAFE_MDC_CONSUMER = (key, value, state) -> {
        if (ServiceLogs.isHandledMdcKey(key)) {
            return;
        }
        if (!KnownMdcExtractor.isKnown(key)) {
            return;
        }
        Object extractedValue = KnownMdcExtractor.extractValue(key, value);
        if (extractedValue == null) {
            return;
        }
        state.appendParameter(KnownMdcExtractor.extractKey(key), extractedValue, false);
    };

    /**
     * Complement of SAFE_MDC_CONSUMER: every context key that is neither handled nor known is
     * written as-is, so each unhandled entry lands in exactly one of the two objects.
     */
    private static final TriConsumer<String, String, ParameterState> UNSAFE_MDC_CONSUMER = (key, value, state) -> {
        if (ServiceLogs.isHandledMdcKey(key)) {
            return;
        }
        if (KnownMdcExtractor.isKnown(key)) {
            return;
        }

        state.appendParameter(key, value, false);
    };

    /**
     * Unsafe Args may be JSON-encoded through Jackson, while plain map values are limited to
     * primitives or toString because complex encoding is off for them.
     */
    private static final TriConsumer<String, Object, ParameterState> UNSAFE_MAP_CONSUMER = (key, object, state) -> {
        if (object instanceof Arg<?> arg) {
            if (!arg.isSafeForLogging()) {
                state.appendParameter(key, arg.getValue(), true);
            }
        } else {
            state.appendParameter(key, object, false);
        }
    };

    /**
     * Non-Arg parameters are keyed by their position; for example, a plain value at index 2
     * becomes "2". The identity check keeps the event's throwable from also appearing as a
     * positional parameter.
     */
    private static final ParameterConsumer<ParameterState> UNSAFE_PARAMETER_CONSUMER = (value, i, state) -> {
        // Skip parameter at this position if this is the throwable, would get encoded in appendThrowableParams
        if (value != null && value == state.event.getThrown()) {
            return;
        }
        if (value instanceof Arg<?> arg) {
            if (!arg.isSafeForLogging()) {
                state.appendParameter(arg.getName(), arg.getValue(), true);
            }
        } else {
            state.appendParameter(intToString(i), value, false);
        }
    };

    /**
     * Writes the message template (format string) rather than the filled-in text; used only when
     * the message is judged safe.
     */
    private static final StringValueFormatter<LogEvent> MESSAGE = ServiceLogEncoder::appendMessage;

    /**
     * Writes the fully formatted text, parameters included; used for the unsafe "0" entry.
     */
    private static final StringValueFormatter<LogEvent> FULL_FORMATTED_MESSAGE =
            ServiceLogEncoder::appendFormattedMessage;

    /**
     * Opens the wrapper object and leaves "serviceLogV1" pointing at the event object that
     * follows; the suffix from wrappedEnvelope starts with "}" to close the payload.
     */
    private static final String ENTITY_PREFIX =
            """
            {"type":"wrapped.1","payload":{"type":"serviceLogV1","serviceLogV1":""";

    private final ParameterEncoder safeParameterEncoder;
    private final ParameterEncoder unsafeParameterEncoder;
    /**
     * Either the plain logger name or a redacting extractor, chosen once from the redactor in
     * getOriginExtractor.
     */
    private final StringValueFormatter<LogEvent> origin;
    private final StringValueFormatter<LogEvent> thread;
    private final StackTraceElementRedactor stackTraceElementRedactor;
    private final StringSafetyValidator stringSafetyValidator;
    /**
     * A no-op consumer when no tag producer is configured, so appendEvent can call it
     * unconditionally.
     */
    private final Consumer<StringBuilder> tags;
    private final ServiceLogEnvelope envelope;

    ServiceLogEncoder(
            TaggedMetricRegistry metrics,
            StackTraceElementRedactor stackTraceElementRedactor,
            StringSafetyValidator stringSafetyValidator,
            Optional<LogEnvelope> maybeEnvelope,
            Optional<ServiceLogTagProducer> tags) {
        this.safeParameterEncoder = createParameterEncoder(metrics, AllowedSafety.SAFE);
        this.unsafeParameterEncoder = createParameterEncoder(metrics, AllowedSafety.UNSAFE);
        this.origin = getOriginExtractor(stackTraceElementRedactor);
        this.thread = ServiceLogEncoder::appendThread;
        this.stackTraceElementRedactor = stackTraceElementRedactor;
        this.stringSafetyValidator = stringSafetyValidator;
        // Only the entity case of LogEnvelope yields a wrapper; an absent envelope falls back to
        // the no-op instance that appends nothing.
        this.envelope = maybeEnvelope.map(logEnvelope -> logEnvelope.visit(new LogEnvelope.Visitor<ServiceLogEnvelope>() {
                    @Override
                    public ServiceLogEnvelope visitEntity(Entity entity) {
                        return wrappedEnvelope(entity);
                    }
                }))
                .orElse(NoOpServiceLogEnvelope.INSTANCE);
        this.tags = tags.<Consumer<StringBuilder>>map(ServiceLogTagProducerEncoder::new).orElse(buffer -> {});
    }

    void appendEvent(LogEvent event, StringBuilder sb) {
        // The envelope prefix must come before the event object and the suffix after its closing
        // brace, so the event nests inside the wrapper's payload.
        this.envelope.appendPrefix(sb);

        // Type
        sb.append("{\"type\":\"" + TYPE + ".1" + "\",\"level\":\"");
        appendLevel(event, sb); // <level>
        sb.append("\",\"time\":\"");
        appendTime(event, sb); // <time>
        sb.append("\",\"origin\":");
        // Not nullable, so a missing logger name still gives "origin":"" rather than null.
        writeString(event, sb, this.origin, false);
        // A safe marker or a validated format string makes the message template loggable;
        // otherwise only the placeholder is written.
        boolean isMessageSafe = hasSafeMarker(event) || hasSafeFormat(event);
        boolean includesThrowable = event.getThrown() != null;
        // The "safe" flag is also emitted whenever a throwable is present, even if the message
        // itself was not judged safe.
        if (isMessageSafe || includesThrowable) {
            sb.append(",\"safe\":true");
        }
        sb.append(",\"thread\":");
        // Nullable form: an empty thread name is written as JSON null instead of "".
        writeString(event, sb, this.thread);
        sb.append(",\"message\":");
        if (isMessageSafe) {
            writeString(event, sb, MESSAGE, false);
        } else {
            // Placeholder for an unsafe message; appendUnsafeParams is told to add the formatted
            // text under key "0".
            sb.append('"').append("{}").append('"');
        }

        // Params
        int paramsKeyStart = sb.length();
        // Written speculatively; every parameter ends with a comma, which the check below relies
        // on.
        sb.append(",\"params\":{");
        int paramsStart = sb.length();
        // The context data holds the service log context as well as the thread context.
        appendParams(event, this.safeParameterEncoder, sb, this.stringSafetyValidator, this.stackTraceElementRedactor);
        int paramsEnd = sb.length();
        // If no parameter was written, the builder is cut back to before ",\"params\":{" so the
        // key is omitted; otherwise the trailing comma of the last parameter becomes the closing
        // brace.
        if (paramsEnd == paramsStart) {
            sb.setLength(paramsKeyStart);
        } else {
            sb.setCharAt(paramsEnd - 1, '}');
        }

        // User id
        appendUid(event, sb);

        // Session id
        appendSid(event, sb);

        // Token id
        appendTokenId(event, sb);

        // OrganizationId
        appendOrganizationId(event, sb);

        // Trace id
        appendTraceId(event, sb);

        // Stack trace
        ServiceLogStackTraceEncodingUtils.appendStackTrace(
                event.getThrown(),
                sb,
                this.stringSafetyValidator,
                this.stackTraceElementRedactor);

        // UnsafeParams
        int uparamsKeyStart = sb.length();
        sb.append(",\"unsafeParams\":{");
        int uparamsStart = sb.length();
        // Passing !isMessageSafe adds the formatted message under "0" and skips positional
        // parameters for unsafe messages.
        appendUnsafeParams(
                event,
                this.unsafeParameterEncoder,
                sb,
                this.stringSafetyValidator,
                this.stackTraceElementRedactor,
                !isMessageSafe);
        int uparamsEnd = sb.length();
        // Same trim-or-close step as for "params": an empty object removes the key, otherwise the
        // last comma becomes "}".
        if (uparamsEnd == uparamsStart) {
            sb.setLength(uparamsKeyStart);
        } else {
            sb.setCharAt(uparamsEnd - 1, '}');
        }

        // Tags
        this.tags.accept(sb);

        // end
        sb.append('}');
        // Suffix after the event's closing brace; the newline then ends the record, one event per
        // line.
        this.envelope.appendSuffix(sb);
        sb.append('\n');
    }

    /**
     * Escapes only what the formatter appended, starting at before, so earlier JSON in the builder
     * is untouched. When nullable and nothing was appended, the opening quote is removed and null
     * is written instead.
     */
    private static <T> void writeString(
            T value, StringBuilder sb, StringValueFormatter<T> formatter, boolean nullable) {
        sb.append('"');
        int before = sb.length();
        formatter.format(value, sb);
        int after = sb.length();
        if (nullable && after == before) {
            sb.deleteCharAt(after - 1);
            sb.append("null");
        } else {
            StringBuilders.escapeJson(sb, before);
            sb.append('"');
        }
    }

    private static <T> void writeString(T value, StringBuilder sb, StringValueFormatter<T> formatter) {
        writeString(value, sb, formatter, true);
    }

    /**
     * A null value becomes bare null; otherwise the text is quoted and only the appended part is
     * JSON-escaped.
     */
    private static void writeStringValue(String value, StringBuilder sb) {
        if (value == null) {
            sb.append("null");
        } else {
            sb.append('"');
            int before = sb.length();
            sb.append(value);
            StringBuilders.escapeJson(sb, before);
            sb.append('"');
        }
    }

    private static TriConsumer<Object, StringBuilder, LogEvent> createToStringFormatter(Log4jLoggingMetrics metrics) {
        // toString via StringBuilder.append, wrapped so that a throwing toString cannot break the
        // surrounding JSON.
        return protectStringValueFormatter(metrics, (value, sb) -> sb.append(value));
    }

    private static <T> TriConsumer<T, StringBuilder, LogEvent> protectStringValueFormatter(
            Log4jLoggingMetrics metrics, StringValueFormatter<T> delegate) {
        // Built once per protected formatter and marked for each failed toString call.
        Meter failedToString = metrics.slsFailure()
                .type(TYPE + ".1")
                .failureType("toString")
                .build();
        return (value, sb, event) -> {
            sb.append('"');
            // before is the position just after the opening quote. Truncating to it discards any
            // partial output from the failed call.
            int before = sb.length();
            try {
                delegate.format(value, sb);
            } catch (Throwable t) {
                // The message format appears in the warning only for events with the Safe marker;
                // otherwise the placeholder text is logged.
                SafeStatusLogger.INSTANCE.warn(
                        "SLS-Logging: Failed toString() invocation on an object of type [{}] from {} {}: '{}'",
                        t,
                        value.getClass().getName(),
                        event.getLevel(),
                        event.getLoggerName(),
                        hasSafeMarker(event)
                                ? Messages.getMessageFormat(event.getMessage())
                                : REDACTED_ORIGIN);
                failedToString.mark();
                sb.setLength(before);
                sb.append("[FAILED toString()]");
            }
            int after = sb.length();
            // An empty result turns into JSON null: the opening quote is dropped and null is
            // appended.
            if (after == before) {
                sb.deleteCharAt(after - 1);
                sb.append("null");
            } else {
                StringBuilders.escapeJson(sb, before);
                sb.append('"');
            }
        };
    }

    /**
     * Meters, the Jackson writer and the protected formatters are created once per encoder and
     * captured by the returned lambda.
     */
    private static ParameterEncoder createParameterEncoder(TaggedMetricRegistry registry, AllowedSafety allowedSafety) {
        Log4jLoggingMetrics metrics = Log4jLoggingMetrics.of(registry);
        Meter failedJacksonSerialization = metrics.slsFailure()
                .type(TYPE + ".1")
                .failureType("jackson")
                .build();
        LoggingMetrics loggingMetrics = LoggingMetrics.of(registry);
        Meter doNotLogMeter = loggingMetrics.slsRedaction()
                .type(TYPE)
                .allowed(allowedSafety.name().toLowerCase(Locale.ROOT))
                .provided(LoggingMetrics.SlsRedaction_Provided.DO_NOT_LOG)
                .build();
        Meter unsafeMeter = loggingMetrics.slsRedaction()
                .type(TYPE)
                .allowed(allowedSafety.name().toLowerCase(Locale.ROOT))
                .provided(LoggingMetrics.SlsRedaction_Provided.UNSAFE)
                .build();
        ObjectWriter writer = SlsLoggingObjectMappers.newJavaScriptSafeObjectMapper(
                        registry, TYPE, allowedSafety)
                .writer();
        TriConsumer<Object, StringBuilder, LogEvent> toStringFormatter = createToStringFormatter(metrics);
        TriConsumer<CharSequence, StringBuilder, LogEvent> charSequenceFormatter = protectStringValueFormatter(
                metrics, CHARSEQ_VALUE_FORMATTER);
        // Each entry is written as "key":value followed by a comma; appendEvent and the tag writer
        // rely on that trailing comma when closing objects.
        return (key, obj, sb, allowComplexParameters, event) -> {
            // Keys are always quoted and escaped; the non-nullable form keeps an empty key as "".
            writeString(key, sb, (val, builder) -> builder.append(val), false);
            sb.append(':');
            if (obj == null) {
                sb.append("null");
            } else if (obj instanceof String str) {
                // Strings are tested first, so they are written as JSON strings without the
                // @DoNotLog or @Unsafe class checks.
                writeStringValue(str, sb);
            } else if (obj instanceof CharSequence cs) {
                charSequenceFormatter.accept(cs, sb, event);
            } else if (obj instanceof Integer i) {
                sb.append(i.intValue());
            } else if (obj instanceof SafeLong sl) {
                // SafeLong is limited to the range a double holds exactly, so it is written as a
                // bare number; a plain Long can exceed that range and is written as a quoted
                // string.
                sb.append(sl.longValue());
            } else if (obj instanceof Long l) {
                sb.append('"');
                sb.append(l.longValue());
                sb.append('"');
            } else if (obj instanceof Double d) {
                sb.append(d.doubleValue());
            } else if (obj instanceof Boolean b) {
                sb.append(b.booleanValue());
            } else if (obj instanceof Float f) {
                sb.append(f.floatValue());
            } else if (obj instanceof BearerToken
                    || obj instanceof AuthHeader
                    || obj.getClass().isAnnotationPresent(DoNotLog.class)) {
                doNotLogMeter.mark();
                sb.append("\"===REDACTED===\""); // Stop things marked @DoNotLog
            } else if (allowedSafety == AllowedSafety.SAFE
                    && obj.getClass().isAnnotationPresent(Unsafe.class)) {
                unsafeMeter.mark();
                sb.append("\"===REDACTED===\""); // Stop things marked @Unsafe from accidentally being logged
            } else if (allowComplexParameters) {
                int start = sb.length();
                try {
                    // Jackson writes straight into the builder; if it throws, the builder is cut
                    // back to start to drop any partial JSON before falling back to toString.
                    writer.writeValue(new StringBuilderWriter(sb), obj);
                } catch (Throwable t) {
                    SafeStatusLogger.INSTANCE.warn(
                            "SLS-Logging: Failed to json encode an object of type [{}] from {} {}: '{}'",
                            t,
                            obj.getClass().getName(),
                            event.getLevel(),
                            event.getLoggerName(),
                            hasSafeMarker(event)
                                    ? Messages.getMessageFormat(event.getMessage())
                                    : REDACTED_ORIGIN);
                    failedJacksonSerialization.mark();
                    sb.setLength(start);
                    toStringFormatter.accept(obj, sb, event);
                }
            } else {
                toStringFormatter.accept(obj, sb, event);
            }
            sb.append(',');
        };
    }

    private static void appendTime(LogEvent event, StringBuilder sb) {
        // The converter's second option sets the time zone to UTC, and the literal 'Z' marks that
        // offset in the output.
        DATE_PATTERN_CONVERTER.format(event, sb);
        sb.append('Z');
    }

    private static void appendLevel(LogEvent event, StringBuilder sb) {
        sb.append(event.getLevel().name());
    }

    private static boolean hasSafeMarker(LogEvent event) {
        Marker marker = event.getMarker();
        return marker != null && marker.isInstanceOf(SAFE_MARKER);
    }

    /**
     * Map messages are never safe by format. A null or empty format is not safe either, so only a
     * nonempty template the validator accepts qualifies.
     */
    private boolean hasSafeFormat(LogEvent event) {
        Message eventMessage = event.getMessage();
        if (eventMessage instanceof MapMessage) {
            // The message format message doesn't make sense for map messages.
            return false;
        }
        String format = Messages.getMessageFormat(eventMessage);
        return !Strings.isNullOrEmpty(format) && this.stringSafetyValidator.isSafeToLog(format);
    }

    private static void appendMessage(LogEvent event, StringBuilder sb) {
        Message message = event.getMessage();
        if (message == null || message instanceof MapMessage) {
            // Handled separately
            return;
        }
        String format = Messages.getMessageFormat(message);
        // With an empty format and no parameters the template carries nothing, so the formatted
        // text is written instead. With any parameters the template is written even if empty.
        if (Strings.isNullOrEmpty(format) && countParameters(message) == 0) {
            // The format message is ambiguous in the face of no parameters.
            // However, if we have parameters then we're using parameterized logging.
            if (message instanceof StringBuilderFormattable stringBuilderFormattable) {
                stringBuilderFormattable.formatTo(sb);
            } else {
                sb.append(message.getFormattedMessage());
            }
        } else {
            sb.append(format);
        }
    }

    private static void appendFormattedMessage(LogEvent event, StringBuilder sb) {
        Message message = event.getMessage();
        if (message == null || message instanceof MapMessage) {
            // Handled separately
            return;
        }

        // On failure the builder is cut back to position, so partial output is replaced by a fixed
        // placeholder and the JSON stays well formed.
        int position = sb.length();
        try {
            if (message instanceof StringBuilderFormattable stringBuilderFormattable) {
                stringBuilderFormattable.formatTo(sb);
            } else {
                sb.append(message.getFormattedMessage());
            }
        } catch (Throwable t) {
            sb.setLength(position);
            sb.append("[FAILED to format unsafe message]");
            SafeStatusLogger.INSTANCE.info("Failed to format unsafe message", t);
        }
    }

    /**
     * An absent context value omits the field entirely rather than writing null; the same holds
     * for sid, tokenId, orgId and traceId.
     */
    private static void appendUid(LogEvent event, StringBuilder sb) {
        String uid = event.getContextData().getValue(ServiceLogs.MDC_USER_ID);
        if (uid != null) {
            sb.append(",\"uid\":");
            writeStringValue(uid, sb);
        }
    }

    private static void appendSid(LogEvent event, StringBuilder sb) {
        String sid = event.getContextData().getValue(ServiceLogs.MDC_SESSION_ID);
        if (sid != null) {
            sb.append(",\"sid\":");
            writeStringValue(sid, sb);
        }
    }

    private static void appendTokenId(LogEvent event, StringBuilder sb) {
        String tokenId = event.getContextData().getValue(ServiceLogs.MDC_TOKEN_ID);
        if (tokenId != null) {
            sb.append(",\"tokenId\":");
            writeStringValue(tokenId, sb);
        }
    }

    private static void appendOrganizationId(LogEvent event, StringBuilder sb) {
        String orgId = event.getContextData().getValue(ServiceLogs.MDC_ORGANIZATION_ID);
        if (orgId != null) {
            sb.append(",\"orgId\":");
            writeStringValue(orgId, sb);
        }
    }

    private static void appendTraceId(LogEvent event, StringBuilder sb) {
        String traceId = event.getContextData().getValue(ServiceLogs.MDC_TRACE_ID);
        if (traceId != null) {
            sb.append(",\"traceId\":");
            writeStringValue(traceId, sb);
        }
    }

    /**
     * Attempts to determine if the given NullPointerException thrown can be considered safe for logging.
     *
     * This is only the case when nothing is redacted and the exception is a plain NullPointerException
     * carrying an extended message.
     */
    private static boolean isSafeNullPointerException(
            StackTraceElementRedactor redactor, Throwable throwable, String throwableMessage) {

        // Only the presence of the extended message matters; its text is not used. Subclasses of
        // NullPointerException never qualify because the class must match exactly.
        String extendedMessage = null;
        if (redactor == StackTraceElementRedactor.REDACT_NOTHING
                && NullPointerException.class.equals(throwable.getClass())) {
            extendedMessage = ExpandedNullPointerExceptions.getExtendedMessage((NullPointerException) throwable);
        }
        return extendedMessage != null;
    }

    /**
     * Reusable messages report their count directly; other messages count the parameters array,
     * and a null array counts as zero.
     */
    private static int countParameters(Message message) {
        if (message instanceof ReusableMessage reusable) {
            return reusable.getParameterCount();
        }

        Object[] params = message.getParameters();
        return params == null ? 0 : params.length;
    }

    /**
     * With no redaction the logger name is written directly; otherwise the extractor may replace
     * it with "[redacted]".
     */
    private static StringValueFormatter<LogEvent> getOriginExtractor(StackTraceElementRedactor redactor) {
        if (redactor == StackTraceElementRedactor.REDACT_NOTHING) {
            return ServiceLogEncoder::appendOrigin;
        } else {
            return new StackTraceElementRedactorOriginExtractor(redactor);
        }
    }

    private static void appendOrigin(LogEvent event, StringBuilder sb) {
        String loggerName = event.getLoggerName();
        if (loggerName != null) {
            sb.append(loggerName);
        }
    }

    private static void appendThread(LogEvent event, StringBuilder sb) {
        String threadName = event.getThreadName();
        if (threadName != null) {
            sb.append(threadName);
        }
    }

    /**
     * Order inside "params": known context entries, then message parameters or map entries, then
     * arguments from the throwable graph.
     */
    private static void appendParams(
            LogEvent event,
            ParameterEncoder paramWriter,
            StringBuilder buf,
            StringSafetyValidator stringSafetyValidator,
            StackTraceElementRedactor redactor) {
        ParameterState parameterState = PARAMETER_STATE.get();
        parameterState.setup(event, paramWriter, buf);
        try {
            event.getContextData()
                    .forEach(SAFE_MDC_CONSUMER, parameterState);

            Message message = event.getMessage();
            if (message instanceof MapMessage) {
                ((MapMessage<?, ?>) message).forEach(SAFE_MAP_CONSUMER, parameterState);
            } else {
                visitParameters(message, SAFE_PARAMETER_CONSUMER, parameterState);
            }
        } finally {
            // Cleared before appendThrowableParams, which writes through paramWriter directly and
            // does not need the shared state.
            parameterState.clear();
        }
        appendThrowableParams(paramWriter, buf, true, event.getThrown(), event, stringSafetyValidator, redactor);
    }

    private static void appendUnsafeParams(
            LogEvent event,
            ParameterEncoder paramWriter,
            StringBuilder buf,
            StringSafetyValidator stringSafetyValidator,
            StackTraceElementRedactor redactor,
            boolean includeMessageAsUnsafeParam) {
        ParameterState parameterState = PARAMETER_STATE.get();
        parameterState.setup(event, paramWriter, buf);
        try {
            event.getContextData()
                    .forEach(UNSAFE_MDC_CONSUMER, parameterState);

            Message message = event.getMessage();
            if (message instanceof MapMessage) {
                ((MapMessage<?, ?>) message).forEach(UNSAFE_MAP_CONSUMER, parameterState);
            } else {
                // For an unsafe message, positional parameters are not written one by one because
                // the formatted message under "0" already contains them.
                if (!includeMessageAsUnsafeParam) {
                    visitParameters(message, UNSAFE_PARAMETER_CONSUMER, parameterState);
                }
            }
        } finally {
            parameterState.clear();
        }
        appendThrowableParams(paramWriter, buf, false, event.getThrown(), event, stringSafetyValidator, redactor);
        if (includeMessageAsUnsafeParam) {
            // Written after the throwable arguments and ending with a comma, like every other
            // entry, so the closing step in appendEvent still works.
            buf.append("\"0\":");
            writeString(event, buf, FULL_FORMATTED_MESSAGE, false);
            buf.append(",");
        }
    }

    private static void appendThrowableParams(
            ParameterEncoder paramWriter,
            StringBuilder stringBuilder,
            boolean safeLogging,
            @Nullable Throwable throwable,
            LogEvent event,
            StringSafetyValidator stringSafetyValidator,
            StackTraceElementRedactor redactor) {
        if (throwable == null) {
            return;
        }

        // A fresh identity map per event tracks which throwables have been visited and their visit
        // indexes.
        appendThrowableParams(
                paramWriter,
                stringBuilder,
                safeLogging,
                new IdentityHashMap<>(),
                throwable,
                event,
                stringSafetyValidator,
                redactor);
    }

    private static void appendThrowableParams(
            ParameterEncoder paramWriter,
            StringBuilder stringBuilder,
            boolean safeLogging,
            Map<Throwable, Integer> throwableIndices,
            Throwable throwable,
            LogEvent event,
            StringSafetyValidator stringSafetyValidator,
            StackTraceElementRedactor redactor) {
        // The index is the count of throwables seen so far. putIfAbsent compares by identity, so a
        // throwable reached twice, or a cycle in cause or suppressed links, is written only once.
        int index = throwableIndices.size();
        Integer currentIndex = throwableIndices.putIfAbsent(throwable, index);
        if (currentIndex != null) {
            return;
        }

        // Visit order is the throwable itself, then its suppressed throwables depth-first, then
        // its cause. For A with suppressed B and cause C, A gets 0, B gets 1 and C gets 2, giving
        // prefixes "throwable0_", "throwable1_" and "throwable2_".
        appendStackTraceParam(paramWriter, stringBuilder, safeLogging, throwable, index, event, stringSafetyValidator, redactor);
        Throwable[] suppressedThrowables = throwable.getSuppressed();
        if (suppressedThrowables != null) {
            for (Throwable suppressed : suppressedThrowables) {
                appendThrowableParams(
                        paramWriter,
                        stringBuilder,
                        safeLogging,
                        throwableIndices,
                        suppressed,
                        event,
                        stringSafetyValidator,
                        redactor);
            }
        }

        Throwable cause = throwable.getCause();
        if (cause != null) {
            appendThrowableParams(
                    paramWriter,
                    stringBuilder,
                    safeLogging,
                    throwableIndices,
                    cause,
                    event,
                    stringSafetyValidator,
                    redactor);
        }
    }

    /**
     * causeDepth receives the visit index from appendThrowableParams, not a depth along the cause
     * chain.
     */
    private static void appendStackTraceParam(
            ParameterEncoder paramWriter,
            StringBuilder stringBuilder,
            boolean safeLogging,
            Throwable throwable,
            int causeDepth,
            LogEvent event,
            StringSafetyValidator stringSafetyValidator,
            StackTraceElementRedactor redactor) {
        SafeLoggable safeLoggable = tryGetSafeLoggable(throwable);
        String argPrefix = "throwable" + causeDepth + "_";
        // SafeLoggable throwables contribute their args on both sides; any other throwable
        // contributes only its message, and only to unsafeParams.
        if (safeLoggable != null) {
            appendSafeLoggableExceptionMessageParam(paramWriter, stringBuilder, safeLogging, safeLoggable, argPrefix, event);
        } else if (!safeLogging) {
            appendUnsafeExceptionMessageParam(
                    paramWriter, stringBuilder, throwable, argPrefix, event, stringSafetyValidator, redactor);
        }
    }

    private static void appendUnsafeExceptionMessageParam(
            ParameterEncoder paramWriter,
            StringBuilder stringBuilder,
            Throwable throwable,
            String argPrefix,
            LogEvent event,
            StringSafetyValidator stringSafetyValidator,
            StackTraceElementRedactor redactor) {

        @Unsafe
        String throwableMessage = tryGetMessage(throwable);
        // The message is written only when it is nonempty, the validator rejects it, and it is not
        // an extended NullPointerException message under a no-redaction setup.
        if (!Strings.isNullOrEmpty(throwableMessage)
                && !stringSafetyValidator.isSafeToLog(throwableMessage)
                && !isSafeNullPointerException(redactor, throwable, throwableMessage)) {
            String messageArgName = argPrefix + "message";
            paramWriter.appendParameter(messageArgName, throwableMessage, stringBuilder, true, event);
        }
    }

    private static void appendSafeLoggableExceptionMessageParam(
            ParameterEncoder paramWriter,
            StringBuilder stringBuilder,
            boolean safeLogging,
            SafeLoggable safeLoggable,
            String argPrefix,
            LogEvent event) {
        List<Arg<?>> args = tryGetArgs(safeLoggable);
        if (args.isEmpty()) {
            return;
        }
        for (Arg<?> arg : args) {
            if (arg == null) {
                continue;
            }
            // Each arg name gets the throwable's prefix, and each arg goes only to the side
            // matching its own safety flag; null args are skipped.
            Arg<?> argWithPrefix = new ServiceLogs.ArgWithPrefix(arg, argPrefix);
            if (argWithPrefix.isSafeForLogging() && safeLogging) {
                paramWriter.appendParameter(
                        argWithPrefix.getName(), argWithPrefix.getValue(), stringBuilder, true, event);
            } else if (!argWithPrefix.isSafeForLogging() && !safeLogging) {
                paramWriter.appendParameter(
                        argWithPrefix.getName(), argWithPrefix.getValue(), stringBuilder, true, event);
            }
        }
    }

    @Unsafe
    @Nullable
    private static SafeLoggable tryGetSafeLoggable(Throwable throwable) {
        if (throwable instanceof SafeLoggable) {
            return (SafeLoggable) throwable;
        } else {
            return null;
        }
    }

    /**
     * An empty message becomes null, and a getMessage that throws yields a fixed placeholder
     * instead of propagating.
     */
    @Unsafe
    @Nullable
    private static String tryGetMessage(@Nullable Throwable throwable) {
        if (throwable != null) {
            try {
                String message = throwable.getMessage();
                return Strings.isNullOrEmpty(message) ? null : message;
            } catch (Throwable t) {
                return "[FAILED getMessage()]";
            }
        }
        return null;
    }

    /**
     * A null list or a throwing getArgs both give an empty list, which makes the caller return
     * early.
     */
    private static List<Arg<?>> tryGetArgs(SafeLoggable safeLoggable) {
        if (safeLoggable != null) {
            try {
                List<Arg<?>> args = safeLoggable.getArgs();
                return args != null ? args : Collections.emptyList();
            } catch (Throwable t) {
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns constant strings for positions 0 to 4 and uses Integer.toString for any other value.
     */
    private static String intToString(int integer) {
        switch (integer) {
            case 0:
                return "0";
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
            case 4:
                return "4";
            default:
                return Integer.toString(integer);
        }
    }

    /**
     * ParameterVisitable messages are visited through forEachParameter; others fall back to the
     * parameters array, passing each element's index to the consumer.
     */
    private static void visitParameters(Message message, ParameterConsumer<ParameterState> consumer, ParameterState state) {
        if (message instanceof ParameterVisitable) {
            ((ParameterVisitable) message).forEachParameter(consumer, state);
        } else {
            Object[] parameters = message.getParameters();
            if (parameters != null) {
                for (int i = 0; i < parameters.length; ++i) {
                    consumer.accept(parameters[i], i, state);
                }
            }
        }
    }

    /**
     * Java 8 gets millisecond precision ("ISO8601_PERIOD"); later runtimes get microseconds. The
     * second option, "Z", is the time zone.
     */
    private static DatePatternConverter initializeDatePatternConverter() {
        boolean isJava8 = "1.8".equals(System.getProperty("java.specification.version"));
        FixedDateFormat.FixedFormat format = isJava8
                ? FixedDateFormat.FixedFormat.ISO8601_PERIOD
                : FixedDateFormat.FixedFormat.ISO8601_PERIOD_MICROS;
        return DatePatternConverter.newInstance(new String[] {format.name(), "Z"});
    }

    /**
     * Appends a value's text to the buffer unescaped; the callers handle quoting and JSON
     * escaping.
     */
    @FunctionalInterface
    interface StringValueFormatter<T> {
        void format(T value, StringBuilder buffer);
    }

    /**
     * Appends the parameter with the given key and value to the given buffer.
     */
    interface ParameterEncoder {
        /**
         * Implementations write "key":value followed by a comma. allowComplexParameters lets
         * non-primitive values go through Jackson instead of toString, and event is used only in
         * failure warnings.
         */
        void appendParameter(
                String key,
                @Nullable Object value,
                StringBuilder stringBuilder,
                boolean allowComplexParameters,
                LogEvent event);
    }

    /**
     * Holds the event, encoder and buffer for one traversal so the static consumer lambdas can
     * reach them.
     */
    private static final class ParameterState {
        private LogEvent event;
        private ParameterEncoder paramWriter;
        private StringBuilder stringBuilder;

        void setup(LogEvent evt, ParameterEncoder encoder, StringBuilder sb) {
            this.event = evt;
            this.paramWriter = encoder;
            this.stringBuilder = sb;
        }

        void clear() {
            this.event = null;
            this.paramWriter = null;
            this.stringBuilder = null;
        }

        /**
         * Requires setup first; after clear the null paramWriter makes this call throw a
         * NullPointerException.
         */
        void appendParameter(String key, @Nullable Object value, boolean allowComplexParameters) {
            this.paramWriter.appendParameter(key, value, this.stringBuilder, allowComplexParameters, event);
        }
    }

    private static final class StackTraceElementRedactorOriginExtractor implements StringValueFormatter<LogEvent> {
        private final StackTraceElementRedactor redactor;

        StackTraceElementRedactorOriginExtractor(StackTraceElementRedactor redactor) {
            this.redactor = redactor;
        }

        @Override
        public void format(LogEvent logEvent, StringBuilder sb) {
            String loggerName = logEvent.getLoggerName();
            // An empty or null logger name writes nothing, so the origin becomes "".
            if (!Strings.isNullOrEmpty(loggerName)) {
                // The Safe marker skips redaction entirely; otherwise the redactor decides from
                // the logger name whether to hide it.
                @Safe String origin = hasSafeMarker(logEvent)
                        ? loggerName
                        : redactor.isClassNameRedacted(loggerName) ? REDACTED_ORIGIN : loggerName;
                sb.append(origin);
            }
        }
    }

    private static final class ServiceLogTagProducerEncoder implements Consumer<StringBuilder> {
        private final ServiceLogTagProducer serviceLogTagProducer;

        ServiceLogTagProducerEncoder(ServiceLogTagProducer serviceLogTagProducer) {
            this.serviceLogTagProducer = serviceLogTagProducer;
        }

        @Override
        public void accept(StringBuilder buffer) {
            int keyBegin = buffer.length();
            buffer.append(",\"tags\":{");
            int startPosition = buffer.length();
            serviceLogTagProducer.forEachTag((key, value) -> {
                if (key == null || value == null) {
                    return;
                }
                writeStringValue(key, buffer);
                buffer.append(":");
                writeStringValue(value, buffer);
                buffer.append(",");
            });
            int endPosition = buffer.length();
            if (endPosition > startPosition) {
                buffer.setCharAt(endPosition - 1, '}');
            } else {
                buffer.setLength(keyBegin);
            }
        }
    }

    /**
     * The suffix is built once per entity. It closes the payload object, adds the entity fields,
     * then closes the outer wrapper.
     */
    static ServiceLogEnvelope wrappedEnvelope(Entity entity) {
        String entitySuffix =
                "},\"entityName\":"
                        + jsonEncodeString(entity.name())
                        + ",\"entityVersion\":"
                        + jsonEncodeString(entity.version())
                        + getEntityInstallationSuffix(entity.installation())
                        + "}";
        return new ServiceLogEnvelope() {
            @Override
            public void appendPrefix(StringBuilder sb) {
                sb.append(ENTITY_PREFIX);
            }

            @Override
            public void appendSuffix(StringBuilder sb) {
                sb.append(entitySuffix);
            }
        };
    }

    /**
     * An absent installation adds nothing; a present one adds four comma-prefixed fields in a
     * fixed order.
     */
    private static String getEntityInstallationSuffix(Optional<InstallationLocator> maybeInstallation) {
        if (maybeInstallation.isEmpty()) {
            return "";
        } else {
            InstallationLocator installation = maybeInstallation.get();
            return encodeCommaPrefixDelimited("service", installation.service())
                    + encodeCommaPrefixDelimited("serviceId", installation.serviceId())
                    + encodeCommaPrefixDelimited("stack", installation.stack())
                    + encodeCommaPrefixDelimited("stackId", installation.stackId());
        }
    }

    /**
     * For key "stack" and value "prod" this gives ,"stack":"prod".
     */
    private static String encodeCommaPrefixDelimited(String key, String value) {
        return "," + '"' + key + '"' + ':' + jsonEncodeString(value);
    }

    /**
     * Rejects null with a precondition failure. Escaping starts at index 1 so the opening quote is
     * not escaped.
     */
    private static String jsonEncodeString(String raw) {
        Preconditions.checkNotNull(raw, "Input string is required");
        StringBuilder buf = new StringBuilder(raw.length() + 2);
        buf.append('"').append(raw);
        StringBuilders.escapeJson(buf, 1);
        buf.append('"');
        return buf.toString();
    }

    /**
     * appendPrefix runs before the event object and appendSuffix after its closing brace, with the
     * record newline written after the suffix.
     */
    interface ServiceLogEnvelope {

        void appendPrefix(StringBuilder sb);

        void appendSuffix(StringBuilder sb);
    }

    /**
     * Used when no envelope is configured, so bare event objects are written.
     */
    private enum NoOpServiceLogEnvelope implements ServiceLogEnvelope {
        INSTANCE;

        @Override
        public void appendPrefix(StringBuilder _sb) {}

        @Override
        public void appendSuffix(StringBuilder _sb) {}
    }
}

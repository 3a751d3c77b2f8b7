/*
 * Holds exactly one log record of one of eight kinds, together with a string tag that names the
 * kind. Each public factory fixes the tag and the value as a pair. When reading JSON, fromJson
 * receives every possible variant field and keeps only the one named by "type". When writing,
 * toJson emits the tag and then that same tag as the key of the record. On read, a tag outside the
 * eight, or a known tag whose matching field is absent, leaves the value null, and the null check
 * in the constructor then throws.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The log inside a {@link WrappedLogV1}, written as {"type": kind, kind: log}, where kind is the
 * name of the factory that made it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class WrappedLogV1Payload {
    /**
     * Serves both as the variant tag and as the JSON key under which the value is written, so the
     * two always match.
     */
    private final String type;

    /**
     * Kept as Object, because the constructor is private and only the factories and fromJson call
     * it, and each of them pairs a tag with a record of the matching class.
     */
    private final Object value;

    private WrappedLogV1Payload(String type, Object value) {
        this.type = type;
        // The SafeArg carries the tag, so a failed read reports which variant's body was missing.
        this.value = Preconditions.checkNotNull(value, "value cannot be null", SafeArg.of("type", type));
    }

    public static WrappedLogV1Payload requestLogV2(RequestLogV2 value) {
        return new WrappedLogV1Payload("requestLogV2", value);
    }

    public static WrappedLogV1Payload serviceLogV1(ServiceLogV1 value) {
        return new WrappedLogV1Payload("serviceLogV1", value);
    }

    public static WrappedLogV1Payload eventLogV2(EventLogV2 value) {
        return new WrappedLogV1Payload("eventLogV2", value);
    }

    public static WrappedLogV1Payload metricLogV1(MetricLogV1 value) {
        return new WrappedLogV1Payload("metricLogV1", value);
    }

    public static WrappedLogV1Payload traceLogV1(TraceLogV1 value) {
        return new WrappedLogV1Payload("traceLogV1", value);
    }

    public static WrappedLogV1Payload diagnosticLogV1(DiagnosticLogV1 value) {
        return new WrappedLogV1Payload("diagnosticLogV1", value);
    }

    public static WrappedLogV1Payload auditLogV2(AuditLogV2 value) {
        return new WrappedLogV1Payload("auditLogV2", value);
    }

    public static WrappedLogV1Payload auditLogV3(AuditLogV3 value) {
        return new WrappedLogV1Payload("auditLogV3", value);
    }

    /**
     * Jackson fills all eight parameters from the same object, leaving absent ones null. For
     * {"type":"traceLogV1","traceLogV1":{...}}, only traceLogV1 is set and the switch returns it.
     * Extra keys are dropped by ignoreUnknown.
     */
    @JsonCreator
    private static WrappedLogV1Payload fromJson(
            @JsonProperty("type") String type,
            @JsonProperty("requestLogV2") @Nullable RequestLogV2 requestLogV2,
            @JsonProperty("serviceLogV1") @Nullable ServiceLogV1 serviceLogV1,
            @JsonProperty("eventLogV2") @Nullable EventLogV2 eventLogV2,
            @JsonProperty("metricLogV1") @Nullable MetricLogV1 metricLogV1,
            @JsonProperty("traceLogV1") @Nullable TraceLogV1 traceLogV1,
            @JsonProperty("diagnosticLogV1") @Nullable DiagnosticLogV1 diagnosticLogV1,
            @JsonProperty("auditLogV2") @Nullable AuditLogV2 auditLogV2,
            @JsonProperty("auditLogV3") @Nullable AuditLogV3 auditLogV3) {
        // Checked before the switch, because switching on a null String would throw a
        // NullPointerException with no message.
        Preconditions.checkNotNull(type, "type cannot be null");
        Object value = switch (type) {
            case "requestLogV2" -> requestLogV2;
            case "serviceLogV1" -> serviceLogV1;
            case "eventLogV2" -> eventLogV2;
            case "metricLogV1" -> metricLogV1;
            case "traceLogV1" -> traceLogV1;
            case "diagnosticLogV1" -> diagnosticLogV1;
            case "auditLogV2" -> auditLogV2;
            case "auditLogV3" -> auditLogV3;
            default -> null;
        };
        return new WrappedLogV1Payload(type, value);
    }

    @JsonValue
    private Map<String, Object> toJson() {
        // A LinkedHashMap keeps "type" ahead of the record key, so the written JSON always starts
        // with the tag.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", type);
        json.put(type, value);
        return json;
    }
}

/*
 * Holds one diagnostic as a kind name plus payload, written to JSON as {"type": kind, kind:
 * payload}. Only threadDump keeps a payload. For any other type fromJson stores just the name with
 * a null value, so toJson writes back only {"type": name} and accept routes it to visitUnknown.
 */
package com.palantir.sls.spec.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A diagnostic, one of several kinds, written as {"type": kind, kind: value}. A kind this version
 * does not know is kept by its name and reaches {@link Visitor#visitUnknown}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Diagnostic {
    /**
     * Used both as the type value and as the JSON key of the payload.
     */
    private static final String THREAD_DUMP = "threadDump";

    private final String type;

    private final @Nullable Object value;

    private Diagnostic(String type, @Nullable Object value) {
        this.type = type;
        this.value = value;
    }

    public static Diagnostic threadDump(ThreadDumpV1 value) {
        return new Diagnostic(THREAD_DUMP, Preconditions.checkNotNull(value, "threadDump cannot be null"));
    }

    @JsonCreator
    private static Diagnostic fromJson(
            @JsonProperty("type") String type, @JsonProperty(THREAD_DUMP) @Nullable ThreadDumpV1 threadDump) {
        Preconditions.checkNotNull(type, "type cannot be null");
        // A threadDump type without a threadDump field fails in threadDump's null check instead of
        // producing a diagnostic without a payload.
        return type.equals(THREAD_DUMP) ? threadDump(threadDump) : new Diagnostic(type, null);
    }

    @JsonValue
    private Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", type);
        // Skipped for unknown kinds, whose payload was not kept.
        if (value != null) {
            json.put(type, value);
        }
        return json;
    }

    public <T> T accept(Visitor<T> visitor) {
        // Dispatch goes by payload class: a ThreadDumpV1 goes to visitThreadDump, and anything
        // else, a null payload included, goes to visitUnknown with the type name.
        return value instanceof ThreadDumpV1 ? visitor.visitThreadDump((ThreadDumpV1) value) : visitor.visitUnknown(type);
    }

    public interface Visitor<T> {
        T visitGeneric(GenericDiagnostic value);

        T visitThreadDump(ThreadDumpV1 value);

        T visitUnknown(String unknownType);
    }
}

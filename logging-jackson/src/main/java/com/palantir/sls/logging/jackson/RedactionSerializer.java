/*
 * Writes a fixed redaction marker string in place of any value and marks a meter each time, so
 * redactions can be counted per log type and reason.
 */
package com.palantir.sls.logging.jackson;

import com.codahale.metrics.Meter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

final class RedactionSerializer extends StdSerializer<Object> {

    private static final long serialVersionUID = 1L;

    @VisibleForTesting
    static final String REDACTED = "===REDACTED===";

    private final Meter redactionMeter;

    RedactionSerializer(Meter redactionMeter) {
        // No handled type is given, so one instance can stand in for any class the handler
        // selects.
        super((Class<Object>) null);
        this.redactionMeter = redactionMeter;
    }

    @Override
    public void serialize(Object _value, JsonGenerator gen, SerializerProvider _provider) throws IOException {
        redactionMeter.mark();
        gen.writeString(REDACTED);
    }

    /**
     * Type information is ignored as well, so polymorphic values come out as the same bare string.
     */
    @Override
    public void serializeWithType(Object _value, JsonGenerator gen, SerializerProvider _serializers,
            TypeSerializer _typeSer) throws IOException {
        redactionMeter.mark();
        gen.writeString(REDACTED);
    }
}

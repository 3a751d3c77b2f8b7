package com.palantir.sls.logging.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.IOException;

/**
 * Similar to jackson's {@link ToStringSerializer}, but when {@link Object#toString()} fails to render proper
 * content, we won't throw an exception and break an entire serialization operation.
 */
final class SafeToStringSerializer extends ToStringSerializer {

    static final SafeToStringSerializer SAFE_TO_STRING_INSTANCE = new SafeToStringSerializer();

    static final String FAILED_TO_STRING_DEFAULT = "[FAILED toString()]";

    private SafeToStringSerializer() {
        /* private constructor to prevent external instantiation */
    }

    /**
     * A toString() that throws is treated as empty, so inclusion checks do not abort the whole
     * object.
     */
    @Override
    public boolean isEmpty(SerializerProvider prov, Object value) {
        try {
            return super.isEmpty(prov, value);
        } catch (Throwable t) {
            return true;
        }
    }

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        try {
            // Catches Throwable, including errors, because a broken toString() must not lose the
            // whole log line.
            super.serialize(value, gen, provider);
        } catch (Throwable t) {
            System.err.printf(
                    "SLS-Logging: Failed toString() invocation on an object of type [%s]\n",
                    value.getClass().getName());
            t.printStackTrace();

            // Output may already be partly written if the generator failed part-way through,
            // rather than toString() itself.
            super.serialize(FAILED_TO_STRING_DEFAULT, gen, provider);
        }
    }
}

/*
 * Serializes a value with a given mapper and appends one newline, returning either a String or a
 * byte array, so each log event ends as its own line. The byte variant reuses one
 * ByteArrayOutputStream per thread.
 */
package com.palantir.sls.logging.jackson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.SegmentedStringWriter;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public enum Jsonify {
    ;

    private static final int MAX_REUSABLE_BAOS_SIZE = 8192;
    private static final ThreadLocal<ByteArrayOutputStream> baos =
            ThreadLocal.withInitial(() -> new ByteArrayOutputStream(MAX_REUSABLE_BAOS_SIZE));

    public static String writeValueWithNewLine(ObjectMapper mapper, Object value) throws JsonProcessingException {
        // Borrows the buffer recycler of the mapper's factory; getAndClear returns the text and
        // empties the writer.
        SegmentedStringWriter sw = new SegmentedStringWriter(mapper.getFactory()._getBufferRecycler());
        try {
            mapper.writeValue(sw, value);
            sw.write('\n');
            return sw.getAndClear();
        } catch (JsonProcessingException e) {
            // JsonProcessingException is a subtype of IOException, so it is rethrown unchanged
            // here before the broader catch wraps other I/O failures.
            throw e;

        } catch (IOException e) {
            throw JsonMappingException.fromUnexpectedIOE(e);
        }
    }

    public static byte[] writeValueAsBytesWithNewLine(ObjectMapper mapper, Object value) throws JsonProcessingException {
        ByteArrayOutputStream outputStream = baos.get();
        try {
            mapper.writeValue(outputStream, value);
            outputStream.write('\n');
            return outputStream.toByteArray();
        } catch (JsonProcessingException e) {
            throw e;
        } catch (IOException e) {
            throw JsonMappingException.fromUnexpectedIOE(e);
        } finally {
            // Example: a 20,000-byte event grows the stream past 8192, so the thread-local is
            // dropped and the next call starts with a fresh 8192-byte buffer. Smaller events just
            // reset it, which is harmless because toByteArray already returned a copy.
            if (outputStream.size() > MAX_REUSABLE_BAOS_SIZE) {
                baos.remove();
            } else {
                outputStream.reset();
            }
        }
    }
}

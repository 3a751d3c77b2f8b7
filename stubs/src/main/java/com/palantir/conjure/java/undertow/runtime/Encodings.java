// Stand-in for an external library the project cannot use: the JSON body encoding.
package com.palantir.conjure.java.undertow.runtime;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.palantir.conjure.java.undertow.lib.Encoding;
import com.palantir.conjure.java.undertow.lib.Serializer;
import com.palantir.conjure.java.undertow.lib.TypeMarker;
import io.undertow.util.Headers;

public final class Encodings {
    private static final Encoding JSON = new Json();

    private Encodings() {}

    /** Jackson with the Jdk8 and JavaTime modules. */
    public static Encoding json() {
        return JSON;
    }

    private static final class Json implements Encoding {
        private final ObjectMapper mapper = new ObjectMapper()
                .registerModule(new Jdk8Module())
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        /** Writes the full generic type the marker captured; a status set earlier is kept. */
        @Override
        public <T> Serializer<T> serializer(TypeMarker<T> type) {
            ObjectWriter writer = mapper.writerFor(mapper.constructType(type.getType()));
            return (value, exchange) -> {
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                writer.writeValue(exchange.getOutputStream(), value);
            };
        }
    }
}

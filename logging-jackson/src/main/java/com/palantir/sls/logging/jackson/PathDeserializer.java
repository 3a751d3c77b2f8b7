package com.palantir.sls.logging.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Reads a {@link Path} from its JSON string, the inverse of writing it with toString(). */
final class PathDeserializer extends StdScalarDeserializer<Path> {

    /**
     * Required because Jackson deserializers are Serializable.
     */
    private static final long serialVersionUID = 1L;

    PathDeserializer() {
        super(Path.class);
    }

    @Override
    public Path deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Paths.get uses the default file system and resolves nothing, so a relative string stays
        // relative.
        return Paths.get(parser.getValueAsString());
    }
}

/*
 * Jackson module that writes java.nio.file.Path values as their toString() text and reads them
 * back with PathDeserializer.
 */
package com.palantir.sls.logging.jackson;

import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.nio.file.Path;

final class ShimJdk7Module extends SimpleModule {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    ShimJdk7Module() {
        super(ShimJdk7Module.class.getCanonicalName());
        JsonSerializer<Object> stringSer = (JsonSerializer<Object>) ToStringSerializer.instance;
        addSerializer(Path.class, stringSer);
        addDeserializer(Path.class, new PathDeserializer());
    }

    @Override
    public int hashCode() {
        // Identity-based equality, so each instance of this module is treated as distinct.
        return this.getClass().hashCode();
    }

    /**
     * Only the same instance is equal; hashCode's single per-class value stays consistent with
     * that.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
}

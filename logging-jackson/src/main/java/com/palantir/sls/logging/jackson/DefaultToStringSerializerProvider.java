/*
 * Replaces Jackson's serializer lookup so that log values are either redacted or written as their
 * toString() text, instead of failing or dumping fields. The blueprint provider set on the mapper
 * holds a RedactionHandler. Each createInstance call builds a per-use provider whose
 * SerializerFactory is wrapped by SerializerFactoryWrapper. The wrapper asks the handler first. It
 * then sends anonymous and synthetic classes, and bean serializers for classes with no Jackson
 * annotation, to SafeToStringSerializer. Types with no serializer at all reach
 * getUnknownTypeSerializer, which runs the same redaction check before the toString fallback.
 */
package com.palantir.sls.logging.jackson;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.CacheProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.BeanSerializer;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.ser.SerializerFactory;
import com.fasterxml.jackson.databind.ser.Serializers;

import java.util.Optional;

/**
 * Serializer provider that defaults to using `toString()` on unknown objects.
 */
final class DefaultToStringSerializerProvider extends DefaultSerializerProvider {

    /**
     * Shared by every copy and per-use instance; it decides which classes are replaced by a
     * RedactionSerializer.
     */
    private final RedactionHandler redactionHandler;

    /**
     * Builds the blueprint instance; its factory is wrapped only later, when createInstance makes
     * a per-use provider.
     */
    DefaultToStringSerializerProvider(final RedactionHandler redactionHandler) {
        this.redactionHandler = redactionHandler;
    }

    /**
     * Copy constructors must carry the handler across, or instances made by copy() and withCaches
     * would lose redaction.
     */
    DefaultToStringSerializerProvider(final DefaultToStringSerializerProvider src) {
        super(src);
        this.redactionHandler = src.redactionHandler;
    }

    DefaultToStringSerializerProvider(DefaultToStringSerializerProvider src, CacheProvider cacheProvider) {
        super(src, cacheProvider);
        this.redactionHandler = src.redactionHandler;
    }

    /**
     * Per-use constructor: wrapping the factory here is what routes every serializer creation
     * through redaction and toString substitution.
     */
    private DefaultToStringSerializerProvider(
            SerializerProvider src,
            SerializationConfig config,
            SerializerFactory jsf,
            RedactionHandler handler) {
        super(src, config, SerializerFactoryWrapper.wrap(jsf, handler));
        this.redactionHandler = handler;
    }

    @Override
    public DefaultToStringSerializerProvider copy() {
        return new DefaultToStringSerializerProvider(this);
    }

    @Override
    public DefaultToStringSerializerProvider withCaches(CacheProvider cacheProvider) {
        return new DefaultToStringSerializerProvider(this, cacheProvider);
    }

    @Override
    public DefaultToStringSerializerProvider createInstance(SerializationConfig config, SerializerFactory jsf) {
        // Passes the blueprint's handler along, so the per-use provider and its wrapped factory
        // mark the same meters.
        return new DefaultToStringSerializerProvider(this, config, jsf, redactionHandler);
    }

    @Override
    public JsonSerializer<Object> getUnknownTypeSerializer(Class<?> unknownType) {
        // Redaction wins over the toString fallback, so a @DoNotLog class with no serializer still
        // writes the redaction marker.
        Optional<RedactionSerializer> maybeRedactionSerializer = redactionHandler.serializerFor(unknownType);
        if (maybeRedactionSerializer.isPresent()) {
            return maybeRedactionSerializer.get();
        }
        return SafeToStringSerializer.SAFE_TO_STRING_INSTANCE;
    }

    @Override
    public boolean isUnknownTypeSerializer(JsonSerializer<?> ser) {
        // Only SafeToStringSerializer counts as unknown, which includes bean serializers swapped
        // out in createSerializer; a RedactionSerializer never does.
        return ser instanceof SafeToStringSerializer;
    }

    /**
     * A {@link SerializerFactory} that returns a custom "toString serialization" serializer in place of redacted,
     * anonymous or synthetic types and of bean serializers for classes without any Jackson annotation.
     */
    private static final class SerializerFactoryWrapper extends SerializerFactory {
        private final SerializerFactory delegate;
        private final RedactionHandler redactionHandler;

        /**
         * Returns an existing wrapper unchanged, so a factory is never wrapped twice and the
         * redaction check runs once per type.
         */
        static SerializerFactory wrap(SerializerFactory delegate, RedactionHandler redactionHandler) {
            if (delegate instanceof SerializerFactoryWrapper) {
                return delegate;
            }
            return new SerializerFactoryWrapper(delegate, redactionHandler);
        }

        SerializerFactoryWrapper(SerializerFactory delegate, RedactionHandler redactionHandler) {
            this.delegate = delegate;
            this.redactionHandler = redactionHandler;
        }

        @Override
        public SerializerFactory withAdditionalSerializers(Serializers additionalSerializers) {
            // Each with* call on the delegate returns a new factory; rewrapping it keeps redaction
            // and toString substitution in place after reconfiguration.
            return wrap(delegate.withAdditionalSerializers(additionalSerializers), redactionHandler);
        }

        @Override
        public SerializerFactory withAdditionalKeySerializers(Serializers additionalKeySerializers) {
            return wrap(delegate.withAdditionalKeySerializers(additionalKeySerializers), redactionHandler);
        }

        @Override
        public SerializerFactory withSerializerModifier(BeanSerializerModifier beanSerializerModifier) {
            return wrap(delegate.withSerializerModifier(beanSerializerModifier), redactionHandler);
        }

        @Override
        public JsonSerializer<Object> createSerializer(SerializerProvider prov, JavaType baseType)
                throws JsonMappingException {
            Class<?> rawClass = baseType.getRawClass();
            // Checked before anything else, so the handler's choice applies even to anonymous
            // classes and to types that have a module serializer.
            Optional<RedactionSerializer> maybeRedactionSerializer = redactionHandler.serializerFor(rawClass);

            if (maybeRedactionSerializer.isPresent()) {
                return maybeRedactionSerializer.get();
            }
            if (isDisallowedType(baseType)) {
                return SafeToStringSerializer.SAFE_TO_STRING_INSTANCE;
            }

            JsonSerializer<Object> result = delegate.createSerializer(prov, baseType);

            // Example: a plain class with getters but no Jackson annotation gets a BeanSerializer
            // from the delegate, which is replaced, so it logs as its toString() text rather than
            // a field map. A class with @JsonProperty on one field keeps its bean serializer.
            if (result instanceof BeanSerializer) {
                // Discard implicitly derived bean serializers.
                if (!JacksonAnnotations.hasAnnotationAnywhere(result.handledType())) {
                    return SafeToStringSerializer.SAFE_TO_STRING_INSTANCE;
                }
            }
            return result;
        }

        @Override
        public TypeSerializer createTypeSerializer(SerializationConfig config, JavaType baseType)
                throws JsonMappingException {
            // Type serializers and both key-serializer methods pass straight to the delegate, so
            // polymorphic type ids and map keys get neither redaction nor toString substitution.
            return delegate.createTypeSerializer(config, baseType);
        }

        @Override
        public JsonSerializer<Object> createKeySerializer(
                SerializerProvider prov, JavaType type, JsonSerializer<Object> defaultImpl)
                throws JsonMappingException {
            return delegate.createKeySerializer(prov, type, defaultImpl);
        }

        @Override
        public JsonSerializer<Object> createKeySerializer(
                SerializationConfig config, JavaType type, JsonSerializer<Object> defaultImpl)
                throws JsonMappingException {
            return delegate.createKeySerializer(config, type, defaultImpl);
        }

        /**
         * Answers true for anonymous and synthetic classes, which are serialized via {@code toString()}.
         */
        private static boolean isDisallowedType(JavaType type) {
            Class<?> clazz = type.getRawClass();
            return clazz.isAnonymousClass() || clazz.isSynthetic();
        }
    }
}

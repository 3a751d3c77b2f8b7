/*
 * Builds ObjectMappers for log output. newObjectMapper wires a RedactionHandler into
 * DefaultToStringSerializerProvider, registers the date, collection and optimization modules, and
 * forces credentials through the do-not-log serializer. The JavaScript-safe variants take that
 * mapper and add serializers that write Long and BigInteger values as JSON strings. The deprecated
 * no-argument forms use the shared metric registry, log type "unknown" and AllowedSafety.UNSAFE.
 */
package com.palantir.sls.logging.jackson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.palantir.conjure.java.jackson.optimizations.ObjectMapperOptimizations;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.conjure.java.serialization.ObjectMappers;
import com.palantir.logsafe.Safe;
import com.palantir.tokens.auth.AuthHeader;
import com.palantir.tokens.auth.BearerToken;
import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigInteger;

/** Creates {@link ObjectMapper}s for serializing log data. */
public final class SlsLoggingObjectMappers {

    private SlsLoggingObjectMappers() {
        /* empty constructor to prevent instantiation */
    }

    /**
     * @deprecated use {@link #newJavaScriptSafeObjectMapper(TaggedMetricRegistry, String, AllowedSafety)} instead
     */
    @Deprecated
    public static ObjectMapper newJavaScriptSafeObjectMapper() {
        return javaScriptSafe(newObjectMapper());
    }

    public static ObjectMapper newJavaScriptSafeObjectMapper(
            final TaggedMetricRegistry metrics, @Safe String logType, final AllowedSafety safety) {
        return javaScriptSafe(newObjectMapper(metrics, logType, safety));
    }

    private static ObjectMapper javaScriptSafe(final ObjectMapper in) {
        // Jackson consults serializers from later-registered modules first, so these take over
        // Long, long, BigInteger and SafeLong. Example: 9007199254740993L is written as
        // "9007199254740993", which lies beyond the 2^53 range that JavaScript numbers hold
        // exactly.
        return in.registerModule(new SimpleModule("Numeric Type Serialization")
                .addSerializer(BigInteger.class, BigIntegerAsStringSerializer.INSTANCE)
                .addSerializer(Long.class, LongAsStringSerializer.INSTANCE)
                .addSerializer(Long.TYPE, LongAsStringSerializer.INSTANCE)
                .addSerializer(SafeLong.class, SafeLongSerializer.INSTANCE));
    }

    /**
     * @deprecated use {@link #newObjectMapper(TaggedMetricRegistry, String, AllowedSafety)} instead
     */
    @Deprecated
    public static ObjectMapper newObjectMapper() {
        // With UNSAFE allowed, @Unsafe types are not redacted; only @DoNotLog types and the
        // credential types are.
        return newObjectMapper(SharedTaggedMetricRegistries.getSingleton(), "unknown", AllowedSafety.UNSAFE);
    }

    public static ObjectMapper newObjectMapper(
            final TaggedMetricRegistry registry, @Safe String logType, final AllowedSafety safety) {
        // One handler serves both the provider and the credential module, so both redaction paths
        // mark the same meters.
        final RedactionHandler handler = new RedactionHandler(registry, logType, safety);

        // Settings and their effects: dates and durations are written as ISO text rather than
        // timestamps. Absent Optionals count as null, and NON_NULL inclusion then drops them as
        // properties, while ALWAYS keeps nulls inside containers. Annotated beans with no
        // properties write {} instead of failing. BearerToken and AuthHeader always map to the
        // do-not-log serializer, whatever their annotations. The wrapped factory still applies its
        // redaction check before any module serializer is used.
        return new ObjectMapper(ObjectMappers.jsonFactory())
                .setSerializerProvider(new DefaultToStringSerializerProvider(handler))
                .registerModule(new GuavaModule())
                .registerModule(new ShimJdk7Module())
                .registerModule(new Jdk8Module().configureAbsentsAsNulls(true))
                .registerModules(ObjectMapperOptimizations.createModules())
                .registerModule(new JavaTimeModule())
                .registerModule(new JodaModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
                .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
                .disable(DeserializationFeature.WRAP_EXCEPTIONS)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                .setDefaultPropertyInclusion(
                        JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.ALWAYS))
                .registerModules(
                        // Account for any types of type-objects that may be passed around as fields
                        new SimpleModule()
                                .addSerializer(Type.class, new TypeSerializer()),
                        new SimpleModule("Credential Redaction")
                                .addSerializer(BearerToken.class, handler.doNotLogSerializer())
                                .addSerializer(AuthHeader.class, handler.doNotLogSerializer()));
    }

    /**
     * Registered for both Long and long. WRITE_NUMBERS_AS_STRINGS is turned on only around this
     * one number, and the finally block clears it even when writing fails, so other numbers in the
     * document stay numeric.
     */
    private static final class LongAsStringSerializer extends StdSerializer<Long> {
        private static final long serialVersionUID = 1L;

        private static final StdSerializer<Long> INSTANCE = new LongAsStringSerializer();

        private LongAsStringSerializer() {
            super(Long.TYPE);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void serialize(final Long value, final JsonGenerator gen, final SerializerProvider _provider)
                throws IOException {
            gen.enable(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS);
            try {
                gen.writeNumber(value.longValue());
            } finally {
                gen.disable(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS);
            }
        }
    }

    private static final class SafeLongSerializer extends StdSerializer<SafeLong> {
        private static final long serialVersionUID = 1L;

        private static final StdSerializer<SafeLong> INSTANCE = new SafeLongSerializer();

        private SafeLongSerializer() {
            super(SafeLong.class);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void serialize(final SafeLong value, final JsonGenerator gen, final SerializerProvider _provider)
                throws IOException {
            // Unlike Long, a SafeLong is written as a bare JSON number, with no string toggle.
            gen.writeNumber(value.longValue());
        }
    }

    private static final class BigIntegerAsStringSerializer extends StdSerializer<BigInteger> {
        private static final long serialVersionUID = 1L;

        private static final StdSerializer<BigInteger> INSTANCE = new BigIntegerAsStringSerializer();

        private BigIntegerAsStringSerializer() {
            super(BigInteger.class);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void serialize(final BigInteger value, final JsonGenerator gen, final SerializerProvider _provider)
                throws IOException {
            // Uses the same scoped toggle as LongAsStringSerializer, so the digits are quoted; for
            // example, 123 becomes "123".
            gen.enable(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS);
            try {
                gen.writeNumber(value);
            } finally {
                gen.disable(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS);
            }
        }
    }

    private static final class TypeSerializer extends StdSerializer<Type> {

        private TypeSerializer() {
            super(Type.class);
        }

        @Override
        public void serialize(final Type value, final JsonGenerator gen, final SerializerProvider _provider)
                throws IOException {
            // Writes getTypeName(); for example, a List<String> parameterized type becomes
            // "java.util.List<java.lang.String>". Because it is registered for the Type interface,
            // it applies to values whose class implements Type.
            gen.writeString(value.getTypeName());
        }
    }
}

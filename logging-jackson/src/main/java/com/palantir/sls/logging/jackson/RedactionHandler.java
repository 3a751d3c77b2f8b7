/*
 * Maps a class to the RedactionSerializer that replaces it in logs, based on @DoNotLog, @Unsafe or
 * @Safe on the class or its interfaces. The constructor builds one meter per redaction kind,
 * tagged with the log type and the allowed safety. DO_NOT_LOG types are always redacted and UNSAFE
 * types only when the allowed safety is SAFE; all others get an empty result and normal
 * serialization.
 */
package com.palantir.sls.logging.jackson;

import com.codahale.metrics.Meter;
import com.palantir.logsafe.DoNotLog;
import com.palantir.logsafe.Safe;
import com.palantir.logsafe.Unsafe;
import com.palantir.sls.logging.LoggingMetrics;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

final class RedactionHandler {

    private final RedactionSerializer doNotLogSerializer;
    /**
     * Null when the allowed safety is UNSAFE, which makes serializerFor return empty for unsafe
     * classes.
     */
    @Nullable
    private final RedactionSerializer unsafeSerializer;

    RedactionHandler(final TaggedMetricRegistry registry, @Safe String logType, final AllowedSafety safety) {
        final LoggingMetrics loggingMetrics = LoggingMetrics.of(registry);

        // Locale.ROOT keeps the tag value "safe" or "unsafe" independent of the default locale.
        final Meter doNotLogRedaction = loggingMetrics
                .slsRedaction()
                .type(logType)
                .allowed(safety.name().toLowerCase(Locale.ROOT))
                .provided(LoggingMetrics.SlsRedaction_Provided.DO_NOT_LOG)
                .build();
        this.doNotLogSerializer = new RedactionSerializer(doNotLogRedaction);

        if (safety == AllowedSafety.SAFE) {
            final Meter unsafeRedaction = loggingMetrics
                    .slsRedaction()
                    .type(logType)
                    .allowed(safety.name().toLowerCase(Locale.ROOT))
                    .provided(LoggingMetrics.SlsRedaction_Provided.UNSAFE)
                    .build();
            this.unsafeSerializer = new RedactionSerializer(unsafeRedaction);
        } else {
            this.unsafeSerializer = null;
        }
    }

    RedactionSerializer doNotLogSerializer() {
        return doNotLogSerializer;
    }

    Optional<RedactionSerializer> serializerFor(@Nullable Class<?> clazz) {
        // Example: with allowed SAFE, an @Unsafe class gets the unsafe serializer; with allowed
        // UNSAFE, unsafeSerializer is null and the same class yields empty.
        return switch (safety(clazz)) {
            case UNSAFE -> Optional.ofNullable(unsafeSerializer);
            case DO_NOT_LOG -> Optional.of(doNotLogSerializer);
            case SAFE, UNKNOWN -> Optional.empty();
        };
    }

    private static DetectedSafety safety(@Nullable Class<?> clazz) {
        // Arbitrarily look up to three levels deep for shallow interfaces.
        return safety(clazz, 3);
    }

    /**
     * Only interfaces are walked, not superclasses. The class is checked at depth 3, and
     * interfaces up to three levels above it; the last level has depth 0 and reads only its own
     * annotations.
     */
    private static DetectedSafety safety(@Nullable Class<?> clazz, int depth) {
        if (clazz != null) {
            DetectedSafety detected = immediateSafety(clazz);
            // If the class isn't directly annotated above, look deeper up the interface list for a meaningful
            // annotation value.
            if (detected == DetectedSafety.UNKNOWN && depth > 0) {
                try {
                    for (Class<?> iface : clazz.getInterfaces()) {
                        // Merging starts from UNKNOWN, so a @Safe interface cannot raise the
                        // result, while any @Unsafe or @DoNotLog interface does; the strictest
                        // finding among siblings wins.
                        detected = DetectedSafety.merge(detected, safety(iface, depth - 1));
                    }
                } catch (Throwable ignored) {
                    // Proceed with the value detected so far.
                }
            }
            return detected;
        }
        return DetectedSafety.UNKNOWN;
    }

    private static DetectedSafety immediateSafety(Class<?> clazz) {
        // The order sets precedence on one class: DoNotLog beats Unsafe, which beats Safe.
        if (clazz.isAnnotationPresent(DoNotLog.class)) {
            return DetectedSafety.DO_NOT_LOG;
        }
        if (clazz.isAnnotationPresent(Unsafe.class)) {
            return DetectedSafety.UNSAFE;
        }
        if (clazz.isAnnotationPresent(Safe.class)) {
            return DetectedSafety.SAFE;
        }
        return DetectedSafety.UNKNOWN;
    }

    private enum DetectedSafety {
        SAFE,
        UNKNOWN,
        UNSAFE,
        DO_NOT_LOG;

        static DetectedSafety merge(DetectedSafety lhs, DetectedSafety rhs) {
            // Declaration order is the ranking, with a higher ordinal being stricter; for example,
            // merge(UNSAFE, DO_NOT_LOG) gives DO_NOT_LOG.
            return lhs.ordinal() > rhs.ordinal() ? lhs : rhs;
        }
    }
}

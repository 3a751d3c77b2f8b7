/*
 * Creates meters in a caller-supplied tagged registry that count log-safety events under two
 * names, "logging.sls" and "logging.sls.redaction". The plain metric takes only a type. The
 * redaction metric is assembled through staged interfaces that force the order type, then allowed,
 * then provided, then build or buildMetricName. Every name also carries library name, library
 * version and Java version tags, so both metrics share that tag set.
 */
package com.palantir.sls.logging;

import com.codahale.metrics.Meter;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.Safe;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

public final class LoggingMetrics {
    /**
     * Read once when the class loads. It falls back to "unknown" when the property is absent, so
     * the javaVersion tag always has a value.
     */
    private static final String JAVA_VERSION = System.getProperty("java.version", "unknown");
    private static final String LIBRARY_NAME = "sls-logging";
    private static final String LIBRARY_VERSION = "10.10.0";
    private final TaggedMetricRegistry registry;

    private LoggingMetrics(TaggedMetricRegistry registry) {
        this.registry = registry;
    }

    public static LoggingMetrics of(TaggedMetricRegistry registry) {
        // Rejecting a null registry here means later meter lookups cannot fail on a missing
        // registry.
        return new LoggingMetrics(Preconditions.checkNotNull(registry, "TaggedMetricRegistry"));
    }

    /**
     * Name of the log safety type, eg safe, unsafe, unknown, invalid, DoNotLog.
     *
     */
    @CheckReturnValue
    public Meter sls(@Safe String type) {
        // The name comes from slsMetricName, so equal type strings always give an equal metric
        // name.
        return registry.meter(slsMetricName(type));
    }

    /**
     * Static, so the name can be built or compared without a registry or an instance.
     */
    public static MetricName slsMetricName(@Safe String type) {
        return MetricName.builder()
                .safeName("logging.sls")
                .putSafeTags("type", type)
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .putSafeTags("javaVersion", JAVA_VERSION)
                .build();
    }

    @CheckReturnValue
    public SlsRedactionBuilderTypeStage slsRedaction() {
        // Each call returns a fresh builder with no set fields. The builder is an inner class, so
        // build() reaches this instance's registry.
        return new SlsRedactionBuilder();
    }

    @Override
    public String toString() {
        return "LoggingMetrics{" + "registry=" + registry
                + '}';
    }

    /**
     * Each constant carries the exact tag text written to the metric, e.g. DO_NOT_LOG is tagged as
     * "do-not-log".
     */
    public enum SlsRedaction_Provided {
        UNSAFE("unsafe"),
        DO_NOT_LOG("do-not-log");

        private final String value;

        SlsRedaction_Provided(String value) {
            this.value = value;
        }

        /**
         * Private, yet the nested builder can call it because both sit inside the same top-level
         * class.
         */
        private String getValue() {
            return value;
        }
    }

    public interface SlsRedactionBuildStage {
        @CheckReturnValue
        Meter build();

        @CheckReturnValue
        MetricName buildMetricName();
    }

    public interface SlsRedactionBuilderTypeStage {
        /**
         * Name of the log safety type, eg safe, unsafe, unknown, invalid, DoNotLog.
         *
         */
        @CheckReturnValue
        SlsRedactionBuilderAllowedStage type(@Safe String type);
    }

    public interface SlsRedactionBuilderAllowedStage {
        /**
         * Allowed by default, or explicitly allowed by an annotation.
         *
         */
        @CheckReturnValue
        SlsRedactionBuilderProvidedStage allowed(@Safe String allowed);
    }

    public interface SlsRedactionBuilderProvidedStage {
        /**
         * Whether it was explicitly declared UNSAFE or DO_NOT_LOG in an annotation or not.
         *
         */
        @CheckReturnValue
        SlsRedactionBuildStage provided(@Safe SlsRedaction_Provided provided);
    }

    /**
     * One object implements every stage. Each setter returns the same builder, seen by callers as
     * the next stage's interface, so the only reachable order is type, allowed, provided, build.
     */
    private final class SlsRedactionBuilder
            implements SlsRedactionBuilderTypeStage,
                    SlsRedactionBuilderAllowedStage,
                    SlsRedactionBuilderProvidedStage,
                    SlsRedactionBuildStage {
        private String type;
        private String allowed;
        private SlsRedaction_Provided provided;

        private SlsRedactionBuilder() {}

        @Override
        public SlsRedactionBuilder type(@Safe String type) {
            // A caller that keeps an earlier stage reference could set type twice. This check
            // turns that into an IllegalStateException instead of a silent overwrite.
            Preconditions.checkState(this.type == null, "type is already set");
            this.type = Preconditions.checkNotNull(type, "type is required");

            return this;
        }

        @Override
        public SlsRedactionBuilder allowed(@Safe String allowed) {
            Preconditions.checkState(this.allowed == null, "allowed is already set");
            this.allowed = Preconditions.checkNotNull(allowed, "allowed is required");

            return this;
        }

        @Override
        public SlsRedactionBuilder provided(@Safe SlsRedaction_Provided provided) {
            Preconditions.checkState(this.provided == null, "provided is already set");
            this.provided = Preconditions.checkNotNull(provided, "provided is required");

            return this;
        }

        @Override
        public Meter build() {
            // Delegates to buildMetricName so the meter and the exposed name always have identical
            // tags.
            return registry.meter(buildMetricName());
        }

        @Override
        public MetricName buildMetricName() {
            // Reaching this through the stage interfaces requires that type, allowed and provided
            // have each been set once.
            return MetricName.builder()
                    .safeName("logging.sls.redaction")
                    .putSafeTags("type", this.type)
                    .putSafeTags("allowed", this.allowed)
                    .putSafeTags("provided", this.provided.getValue())
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .build();
        }
    }
}

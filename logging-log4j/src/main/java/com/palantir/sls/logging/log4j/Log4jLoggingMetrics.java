/*
 * Names the logging library's metrics and obtains them from a wrapped tagged metric registry. Each
 * name pairs a fixed metric name with caller-supplied tags and three constant tags: library name,
 * library version and Java runtime version. Metrics with one tag take it as a method argument. The
 * queue gauge and the multi-tag meters go through staged builders, whose interfaces expose one tag
 * setter per stage, so tags are set in a fixed order before build. The static methods ending in
 * MetricName return the same names without touching a registry.
 */
package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.Safe;
import com.palantir.tritium.metrics.registry.MetricName;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

public final class Log4jLoggingMetrics {

    /**
     * Read once when the class loads. The "unknown" fallback keeps the javaVersion tag non-null
     * when the system property is absent.
     */
    private static final String JAVA_VERSION = System.getProperty("java.version", "unknown");
    private static final String LIBRARY_NAME = "sls-logging";
    private static final String LIBRARY_VERSION = "10.10.0";

    /**
     * The only instance state. Every meter, histogram and gauge call on this object and its inner
     * builders goes through it, and of() guarantees it is non-null.
     */
    private final TaggedMetricRegistry registry;

    /**
     * Private, so of() is the only way to create an instance and the null check there cannot be
     * bypassed.
     */
    private Log4jLoggingMetrics(TaggedMetricRegistry registry) {
        this.registry = registry;
    }

    /**
     * Factory for instance of {@link Log4jLoggingMetrics}.
     */
    public static Log4jLoggingMetrics of(TaggedMetricRegistry registry) {
        // A null registry fails here with a message naming the registry, rather than later at the
        // first metric call.
        return new Log4jLoggingMetrics(Preconditions.checkNotNull(registry, "TaggedMetricRegistry"));
    }

    /**
     * Gauge - Gauge representing the length of a queue.
     * <p>
     * TaggedMetricRegistry.Builder:
     * <ul>
     *     <li>type=arbitrary parameter
     * </ul>
     */
    @CheckReturnValue
    public QueueBuilderTypeStage queue() {
        // Each call returns a fresh builder, so concurrent or repeated chains never share tag
        // state. Nothing reaches the registry until build(gauge) is called on the final stage.
        return new QueueBuilder();
    }

    /**
     * Meter - Meter for discarded events. Route tag - 'discard' tag means oldest event was discarded from queue.
     * 'trace-discard' means high-severity event was converted to dropDebug or dropTrace. 'synchronous' means queue
     * processing could not handle events fast enough, and event was logged on main thread.
     * <p>
     * TaggedMetricRegistry.Builder:
     * <ul>
     *     <li>route=available tags {@link Log4jLoggingMetrics.QueueFull_Route#DISCARD}, {@link Log4jLoggingMetrics.QueueFull_Route#TRACE_DISCARD}, {@link Log4jLoggingMetrics.QueueFull_Route#SYNCHRONOUS}
     * </ul>
     */
    @CheckReturnValue
    public Meter queueFull(@Safe QueueFull_Route route) {
        // The name is rebuilt on every call. A null route fails inside queueFullMetricName when it
        // calls route.getValue().
        return registry.meter(queueFullMetricName(route));
    }

    /**
     * The route tag is the enum's string value, not its constant name; for example, TRACE_DISCARD
     * becomes route=trace-discard.
     */
    public static MetricName queueFullMetricName(@Safe QueueFull_Route route) {
        return MetricName.builder()
                .safeName("logging.queue.full")
                .putSafeTags("route", route.getValue())
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .putSafeTags("javaVersion", JAVA_VERSION)
                .build();
    }

    /**
     * Meter - Meter for Rollover instances of SafeLoggingAppender.
     * <p>
     * TaggedMetricRegistry.Builder:
     * <ul>
     *     <li>type=arbitrary parameter
     * </ul>
     */
    @CheckReturnValue
    public Meter rollover(@Safe String type) {
        // Any string passed as type becomes the type tag, so each distinct value gets its own
        // meter name.
        return registry.meter(rolloverMetricName(type));
    }

    public static MetricName rolloverMetricName(@Safe String type) {
        return MetricName.builder()
                .safeName("logging.rollover")
                .putSafeTags("type", type)
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .putSafeTags("javaVersion", JAVA_VERSION)
                .build();
    }

    /**
     * Meter - Meter for SafeLoggingAppender instances.
     * <p>
     * TaggedMetricRegistry.Builder:
     * <ul>
     *     <li>type=arbitrary parameter
     *     <li>level=arbitrary parameter
     * </ul>
     */
    @CheckReturnValue
    public SlsBuilderTypeStage sls() {
        return new SlsBuilder();
    }

    /**
     * Histogram - Histogram for SafeLoggingAppender instances.
     * <p>
     * TaggedMetricRegistry.Builder:
     * <ul>
     *     <li>type=arbitrary parameter
     * </ul>
     */
    @CheckReturnValue
    public Histogram slsLength(@Safe String type) {
        // A histogram, unlike the neighbouring meters, so callers record a value per update rather
        // than a count of events.
        return registry.histogram(slsLengthMetricName(type));
    }

    public static MetricName slsLengthMetricName(@Safe String type) {
        return MetricName.builder()
                .safeName("logging.sls.length")
                .putSafeTags("type", type)
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .putSafeTags("javaVersion", JAVA_VERSION)
                .build();
    }

    /**
     * Meter - Meter for serialised SLS message lengths.
     * <p>
     * TaggedMetricRegistry.Builder:
     * <ul>
     *     <li>type=arbitrary parameter
     *     <li>bucket=available tags {@link Log4jLoggingMetrics.SlsLengthBucketed_Bucket#LESS_THAN_10MB}, {@link Log4jLoggingMetrics.SlsLengthBucketed_Bucket#_10MB_TO_20MB}, {@link Log4jLoggingMetrics.SlsLengthBucketed_Bucket#_20MB_TO_30MB}, {@link Log4jLoggingMetrics.SlsLengthBucketed_Bucket#_30MB_TO_40MB}, {@link Log4jLoggingMetrics.SlsLengthBucketed_Bucket#_40MB_TO_50MB}, {@link Log4jLoggingMetrics.SlsLengthBucketed_Bucket#_50MB_TO_100MB}, {@link Log4jLoggingMetrics.SlsLengthBucketed_Bucket#GREATER_THAN_100MB}
     * </ul>
     */
    @CheckReturnValue
    public SlsLengthBucketedBuilderTypeStage slsLengthBucketed() {
        return new SlsLengthBucketedBuilder();
    }

    /**
     * Meter - Meter for SLS failures
     * <p>
     * TaggedMetricRegistry.Builder:
     * <ul>
     *     <li>type=arbitrary parameter
     *     <li>failureType=arbitrary parameter
     * </ul>
     */
    @CheckReturnValue
    public SlsFailureBuilderTypeStage slsFailure() {
        return new SlsFailureBuilder();
    }

    /**
     * Meter - Meter for bytes written for serialised SLS message.
     * <p>
     * TaggedMetricRegistry.Builder:
     * <ul>
     *     <li>type=arbitrary parameter
     * </ul>
     */
    @CheckReturnValue
    public Meter slsBytesWritten(@Safe String type) {
        // Lives under its own name, logging.sls.bytes.written, separate from logging.sls.length,
        // so byte counts and length distributions stay apart.
        return registry.meter(slsBytesWrittenMetricName(type));
    }

    public static MetricName slsBytesWrittenMetricName(@Safe String type) {
        return MetricName.builder()
                .safeName("logging.sls.bytes.written")
                .putSafeTags("type", type)
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .putSafeTags("javaVersion", JAVA_VERSION)
                .build();
    }

    /**
     * Meter - Meter for failure to send message to appender.
     * <p>
     * TaggedMetricRegistry.Builder:
     * <ul>
     *     <li>type=arbitrary parameter
     * </ul>
     */
    @CheckReturnValue
    public Meter appenderFailure(@Safe String type) {
        return registry.meter(appenderFailureMetricName(type));
    }

    public static MetricName appenderFailureMetricName(@Safe String type) {
        return MetricName.builder()
                .safeName("logging.appender.failure")
                .putSafeTags("type", type)
                .putSafeTags("libraryName", LIBRARY_NAME)
                .putSafeTags("libraryVersion", LIBRARY_VERSION)
                .putSafeTags("javaVersion", JAVA_VERSION)
                .build();
    }

    /**
     * Includes the registry's own string form, so the output depends on the registry's toString.
     */
    @Override
    public String toString() {
        return "Log4jLoggingMetrics{"
                + "registry=" + registry
                + '}';
    }

    /**
     * Final queue stage. build registers a caller-supplied gauge, while buildMetricName only
     * returns the name.
     */
    public interface QueueBuildStage {
        void build(Gauge<? extends Number> gauge);

        @CheckReturnValue
        MetricName buildMetricName();
    }

    /**
     * First queue stage, reached from queue(). It exposes only type, so a gauge cannot be built
     * without a type tag.
     */
    public interface QueueBuilderTypeStage {
        @CheckReturnValue
        QueueBuildStage type(@Safe String type);
    }

    /**
     * A non-static inner class, so build can reach the enclosing instance's registry. One object
     * implements both stages and returns itself from type, so the chain moves through the stages
     * on a single mutable instance.
     */
    private final class QueueBuilder implements QueueBuilderTypeStage, QueueBuildStage {

        private String type;

        @Override
        public QueueBuilder type(@Safe String type) {
            // The stage interfaces hide type after the first call, but this guard still throws if
            // the same object has its type set twice.
            Preconditions.checkState(this.type == null, "type is already set");
            this.type = Preconditions.checkNotNull(type, "type is required");
            return this;
        }

        public void build(Gauge<? extends Number> gauge) {
            // Uses registerWithReplacement instead of a get-or-create call because the caller
            // supplies the gauge rather than the registry creating it.
            registry.registerWithReplacement(buildMetricName(), gauge);
        }

        public MetricName buildMetricName() {
            return MetricName.builder()
                    .safeName("logging.queue")
                    .putSafeTags("type", type)
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .build();
        }
    }

    /**
     * Closed set of route tag values for logging.queue.full. The underscore in the type name keeps
     * the metric and tag names apart.
     */
    public enum QueueFull_Route {
        DISCARD("discard"),

        TRACE_DISCARD("trace-discard"),

        SYNCHRONOUS("synchronous");

        private final String value;

        QueueFull_Route(String value) {
            this.value = value;
        }

        /**
         * Private, yet queueFullMetricName can still call it because nested members are visible to
         * the enclosing class.
         */
        private String getValue() {
            return value;
        }
    }

    /**
     * Final stage for logging.sls. It is reached only after both type and level are set.
     */
    public interface SlsBuildStage {
        @CheckReturnValue
        Meter build();

        @CheckReturnValue
        MetricName buildMetricName();
    }

    public interface SlsBuilderLevelStage {
        @CheckReturnValue
        SlsBuildStage level(@Safe String level);
    }

    public interface SlsBuilderTypeStage {
        @CheckReturnValue
        SlsBuilderLevelStage type(@Safe String type);
    }

    /**
     * Stage order is type, then level, then build. Both tags are null-checked when set, so
     * buildMetricName never sees a null tag through the staged interfaces.
     */
    private final class SlsBuilder implements SlsBuilderTypeStage, SlsBuilderLevelStage, SlsBuildStage {

        private String type;

        private String level;

        @Override
        public SlsBuilder type(@Safe String type) {
            Preconditions.checkState(this.type == null, "type is already set");
            this.type = Preconditions.checkNotNull(type, "type is required");
            return this;
        }

        @Override
        public SlsBuilder level(@Safe String level) {
            // Throws if level is set a second time on the same builder, mirroring the guard on
            // type.
            Preconditions.checkState(this.level == null, "level is already set");
            this.level = Preconditions.checkNotNull(level, "level is required");
            return this;
        }

        public Meter build() {
            // Builds a new name from the current fields on every call.
            return registry.meter(buildMetricName());
        }

        public MetricName buildMetricName() {
            return MetricName.builder()
                    .safeName("logging.sls")
                    .putSafeTags("type", type)
                    .putSafeTags("level", level)
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .build();
        }
    }

    /**
     * Closed set of bucket tag values. Constants that would start with a digit begin with an
     * underscore because Java identifiers cannot start with a digit.
     */
    public enum SlsLengthBucketed_Bucket {
        LESS_THAN_10MB("less-than-10mb"),

        _10MB_TO_20MB("10mb-to-20mb"),

        _20MB_TO_30MB("20mb-to-30mb"),

        _30MB_TO_40MB("30mb-to-40mb"),

        _40MB_TO_50MB("40mb-to-50mb"),

        _50MB_TO_100MB("50mb-to-100mb"),

        GREATER_THAN_100MB("greater-than-100mb");

        private final String value;

        SlsLengthBucketed_Bucket(String value) {
            this.value = value;
        }

        private String getValue() {
            return value;
        }
    }

    public interface SlsLengthBucketedBuildStage {
        @CheckReturnValue
        Meter build();

        @CheckReturnValue
        MetricName buildMetricName();
    }

    public interface SlsLengthBucketedBuilderBucketStage {
        @CheckReturnValue
        SlsLengthBucketedBuildStage bucket(@Safe SlsLengthBucketed_Bucket bucket);
    }

    public interface SlsLengthBucketedBuilderTypeStage {
        @CheckReturnValue
        SlsLengthBucketedBuilderBucketStage type(@Safe String type);
    }

    /**
     * Stage order is type, then bucket, then build. Unlike SlsBuilder, the second tag is an enum,
     * so only the seven listed bucket values can appear.
     */
    private final class SlsLengthBucketedBuilder implements SlsLengthBucketedBuilderTypeStage, SlsLengthBucketedBuilderBucketStage, SlsLengthBucketedBuildStage {

        private String type;

        private SlsLengthBucketed_Bucket bucket;

        @Override
        public SlsLengthBucketedBuilder type(@Safe String type) {
            Preconditions.checkState(this.type == null, "type is already set");
            this.type = Preconditions.checkNotNull(type, "type is required");
            return this;
        }

        @Override
        public SlsLengthBucketedBuilder bucket(@Safe SlsLengthBucketed_Bucket bucket) {
            Preconditions.checkState(this.bucket == null, "bucket is already set");
            // The null check here also protects buildMetricName, which calls bucket.getValue() and
            // would otherwise throw a NullPointerException.
            this.bucket = Preconditions.checkNotNull(bucket, "bucket is required");
            return this;
        }

        public Meter build() {
            return registry.meter(buildMetricName());
        }

        public MetricName buildMetricName() {
            return MetricName.builder()
                    .safeName("logging.sls.length.bucketed")
                    .putSafeTags("type", type)
                    .putSafeTags("bucket", bucket.getValue())
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .build();
        }
    }

    public interface SlsFailureBuildStage {
        @CheckReturnValue
        Meter build();

        @CheckReturnValue
        MetricName buildMetricName();
    }

    public interface SlsFailureBuilderFailureTypeStage {
        @CheckReturnValue
        SlsFailureBuildStage failureType(@Safe String failureType);
    }

    public interface SlsFailureBuilderTypeStage {
        @CheckReturnValue
        SlsFailureBuilderFailureTypeStage type(@Safe String type);
    }

    /**
     * Stage order is type, then failureType, then build. Both tags are free strings, each checked
     * for null and set-once.
     */
    private final class SlsFailureBuilder implements SlsFailureBuilderTypeStage, SlsFailureBuilderFailureTypeStage, SlsFailureBuildStage {

        private String type;

        private String failureType;

        @Override
        public SlsFailureBuilder type(@Safe String type) {
            Preconditions.checkState(this.type == null, "type is already set");
            this.type = Preconditions.checkNotNull(type, "type is required");
            return this;
        }

        @Override
        public SlsFailureBuilder failureType(@Safe String failureType) {
            // Throws on a second failureType call on the same builder, so a chain cannot silently
            // overwrite the tag.
            Preconditions.checkState(this.failureType == null, "failureType is already set");
            this.failureType = Preconditions.checkNotNull(failureType, "failureType is required");
            return this;
        }

        public Meter build() {
            return registry.meter(buildMetricName());
        }

        public MetricName buildMetricName() {
            // The tag key failureType is camel-case, like the library and version keys, while the
            // other caller tags are single words.
            return MetricName.builder()
                    .safeName("logging.sls.failure")
                    .putSafeTags("type", type)
                    .putSafeTags("failureType", failureType)
                    .putSafeTags("libraryName", LIBRARY_NAME)
                    .putSafeTags("libraryVersion", LIBRARY_VERSION)
                    .putSafeTags("javaVersion", JAVA_VERSION)
                    .build();
        }
    }
}

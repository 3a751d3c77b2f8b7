/*
 * Builds one asynchronous Log4j context per service, with five loggers: diagnostic, event, metric,
 * request and trace. Each logger writes JSON either to the console or to a rolling gzip file under
 * var/log/. For each logger it hands out a plain subscriber and a wrapped subscriber that share
 * it. The Builder resolves the service name and entity, either from an Entity or from the
 * deprecated name and version, and returns the result wrapped in
 * InstrumentedSlsLoggingSubscribers. The constructor must add every appender before starting the
 * context, and only then fetch loggers and create subscribers. close stops the context.
 */
package com.palantir.sls.logging.log4j;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.InstrumentedSlsLoggingSubscribers;
import com.palantir.sls.logging.LogEnvelope;
import com.palantir.sls.logging.SlsLoggingSubscribers;
import com.palantir.sls.logging.diagnostic.DiagnosticLogSubscriber;
import com.palantir.sls.logging.diagnostic.WrappedDiagnosticLogSubscriber;
import com.palantir.sls.logging.event.EventLogSubscriber;
import com.palantir.sls.logging.event.WrappedEventLogSubscriber;
import com.palantir.sls.logging.metric.MetricLogSubscriber;
import com.palantir.sls.logging.metric.WrappedMetricLogSubscriber;
import com.palantir.sls.logging.request.RequestLogSubscriber;
import com.palantir.sls.logging.request.WrappedRequestLogSubscriber;
import com.palantir.sls.logging.trace.TraceLogSubscriber;
import com.palantir.sls.logging.trace.WrappedTraceLogSubscriber;
import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.annotation.Nullable;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileCount;
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileSize;
import org.apache.logging.log4j.core.appender.rolling.action.IfAny;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.appender.rolling.action.PathSortByModificationTime;
import org.apache.logging.log4j.core.async.AsyncLoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public final class Log4jSlsLoggingSubscribers implements SlsLoggingSubscribers {
    /**
     * Relative to the working directory and joined directly with the logger name, so it must end
     * with a slash; for example "event" gives var/log/event.log as the active file.
     */
    static final String BASE_PATH = "var/log/";

    /**
     * Each of these names is used three times: as the logger name, as the layout type and as the
     * file base name.
     */
    private static final String EVENT = "event";
    private static final String DIAGNOSTIC = "diagnostic";
    private static final String METRIC = "metric";
    private static final String REQUEST = "request";
    private static final String TRACE = "trace";

    private final boolean useConsole;
    private final AsyncLoggerContext context;
    private final TaggedMetricRegistry registry;
    private final Optional<Entity> entity;
    /**
     * When true and an entity is known, every layout gets the entity's envelope; otherwise records
     * are written without one.
     */
    private final boolean produceWrappedLogs;

    private final DiagnosticLogSubscriber diagnosticLogSubscriber;
    private final WrappedDiagnosticLogSubscriber wrappedDiagnosticLogSubscriber;
    private final EventLogSubscriber eventLogSubscriber;
    private final WrappedEventLogSubscriber wrappedEventLogSubscriber;
    private final MetricLogSubscriber metricLogSubscriber;
    private final WrappedMetricLogSubscriber wrappedMetricLogSubscriber;
    private final RequestLogSubscriber requestLogSubscriber;
    private final WrappedRequestLogSubscriber wrappedRequestLogSubscriber;
    /**
     * This one object consumes raw spans and also accepts ready trace logs, and traceLogSubscriber
     * returns it.
     */
    private final TraceLogSubscriber traceLogSubscriberAndSpanObserver;
    private final WrappedTraceLogSubscriber wrappedTraceLogSubscriber;

    private Log4jSlsLoggingSubscribers(
            String serviceName,
            Optional<Entity> entity,
            boolean useConsole,
            TaggedMetricRegistry registry,
            boolean produceWrappedLogs) {
        this.useConsole = useConsole;
        this.registry = registry;
        // A fresh context of its own rather than the LogManager's, so these loggers and appenders
        // are configured apart from other logging in the process.
        this.context = new AsyncLoggerContext("SLS-" + serviceName);
        this.entity = entity;
        this.produceWrappedLogs = produceWrappedLogs;
        Log4jLoggingMetrics log4jLoggingMetrics = Log4jLoggingMetrics.of(registry);
        Configuration configuration =
                Log4jAppenders.createConfiguration("SLS-" + serviceName + "-configuration", context);
        // Appenders go into the configuration before the context starts, so the loggers fetched
        // below are bound to them. The defaults are browser-safe longs, 5 rolled files and 1 GB;
        // request keeps up to 30 files or 5 GB instead.
        addAppenders(configuration, DIAGNOSTIC);
        addAppenders(configuration, EVENT);
        // Metric logs are written with setUnsafeLongs(true) in their layout.
        addAppenders(configuration, METRIC, LongSerialization.UNSAFE);
        addAppenders(configuration, REQUEST, LongSerialization.BROWSER_SAFE, 30, 5);
        addAppenders(configuration, TRACE);
        // The context is started with the fully built configuration; getLogger calls are only made
        // after this point.
        context.initialize();
        context.start(configuration);
        // Logging metrics for this context are registered under the "sls" prefix.
        Log4jAppenders.registerContextMetrics(context, log4jLoggingMetrics, "sls");

        Logger eventLogger = context.getLogger(EVENT);
        eventLogSubscriber = new Log4jEventLogSubscriber(eventLogger);
        wrappedEventLogSubscriber = new Log4jWrappedEventLogSubscriber(eventLogger);

        Logger traceLogger = context.getLogger(TRACE);
        // One limiter is shared by the plain and wrapped trace subscribers, so both draw from the
        // same allowance.
        TraceLogLimiter traceLogLimiter = new TraceLogLimiter(traceLogger, context, log4jLoggingMetrics);
        traceLogSubscriberAndSpanObserver = new Log4jTraceLogSubscriber(traceLogger, serviceName, traceLogLimiter);
        wrappedTraceLogSubscriber = new Log4jWrappedTraceLogSubscriber(traceLogger, traceLogLimiter);

        Logger metricLogger = context.getLogger(METRIC);
        metricLogSubscriber = new Log4jMetricLogSubscriber(metricLogger);
        wrappedMetricLogSubscriber = new Log4jWrappedMetricLogSubscriber(metricLogger);

        Logger diagnosticLogger = context.getLogger(DIAGNOSTIC);
        diagnosticLogSubscriber = new Log4jDiagnosticLogSubscriber(diagnosticLogger);
        wrappedDiagnosticLogSubscriber = new Log4jWrappedDiagnosticLogSubscriber(diagnosticLogger);

        Logger requestLogger = context.getLogger(REQUEST);
        requestLogSubscriber = new Log4jRequestLogSubscriber(requestLogger);
        wrappedRequestLogSubscriber = new Log4jWrappedRequestLogSubscriber(requestLogger);
    }

    @Override
    public DiagnosticLogSubscriber diagnosticLogSubscriber() {
        return diagnosticLogSubscriber;
    }

    @Override
    public WrappedDiagnosticLogSubscriber wrappedDiagnosticLogSubscriber() {
        return wrappedDiagnosticLogSubscriber;
    }

    @Override
    public EventLogSubscriber eventLogSubscriber() {
        return eventLogSubscriber;
    }

    @Override
    public WrappedEventLogSubscriber wrappedEventLogSubscriber() {
        return wrappedEventLogSubscriber;
    }

    @Override
    public MetricLogSubscriber metricLogSubscriber() {
        return metricLogSubscriber;
    }

    @Override
    public WrappedMetricLogSubscriber wrappedMetricLogSubscriber() {
        return wrappedMetricLogSubscriber;
    }

    @Override
    public RequestLogSubscriber requestLogSubscriber() {
        return requestLogSubscriber;
    }

    @Override
    public WrappedRequestLogSubscriber wrappedRequestLogSubscriber() {
        return wrappedRequestLogSubscriber;
    }

    @Override
    public TraceLogSubscriber traceLogSubscriber() {
        return traceLogSubscriberAndSpanObserver;
    }

    @Override
    public WrappedTraceLogSubscriber wrappedTraceLogSubscriber() {
        return wrappedTraceLogSubscriber;
    }

    @Override
    public void close() {
        // Waits up to one minute for the context to stop, which gives buffered asynchronous events
        // time to reach the appenders.
        context.stop(1, TimeUnit.MINUTES);
    }

    /**
     * BROWSER_SAFE is the default everywhere except metric logs; getJsonLayout maps only UNSAFE to
     * setUnsafeLongs(true).
     */
    private enum LongSerialization {
        UNSAFE,
        BROWSER_SAFE
    }

    /**
     * Configures {@link Appender}s to recieve logs associated with {@code name}.
     */
    private void addAppenders(Configuration configuration, String name) {
        // Uses browser-safe longs and the default retention of 5 files or 1 GB.
        addAppenders(configuration, name, LongSerialization.BROWSER_SAFE);
    }

    private void addAppenders(Configuration configuration, String name, LongSerialization safeLongSerialization) {
        // Default retention: 5 rolled files, or 1 GB of rolled files, whichever limit is hit
        // first.
        addAppenders(configuration, name, safeLongSerialization, 5, 1);
    }

    /**
     * Configures {@link Appender}s to recieve logs associated with {@code name}.
     */
    private void addAppenders(
            Configuration configuration,
            String loggerName,
            LongSerialization safeLongSerialization,
            int maxRolledFiles,
            int maxRolledSizeGb) {
        // The logger config is registered under loggerName first, then the local appender is
        // wrapped for error handling and attached to it.
        LoggerConfig loggerConfig = Log4jAppenders.createLoggerConfig(configuration, loggerName);
        configuration.addLogger(loggerName, loggerConfig);
        Appender localAppender = createLocalAppender(
                configuration, loggerName, maxRolledFiles, maxRolledSizeGb, safeLongSerialization);
        Log4jAppenders.addAppender(loggerConfig, configuration, createErrorHandlingAppender(localAppender));
    }

    private Layout<?> getJsonLayout(String name, LongSerialization safeLongSerialization, Optional<LogEnvelope> entity) {
        // The layout type is the logger name; the shared registry is passed in so the layout can
        // report metrics.
        return JacksonObjectMapperLayout.builder()
                .type(name)
                .setUnsafeLongs(safeLongSerialization == LongSerialization.UNSAFE)
                .logEnvelope(entity)
                .metrics(registry)
                .build();
    }

    /**
     * Creates a rolling file {@link Appender} associated with the given {@code name}.
     *
     * <p>Rolling appends gzip'ed log files of the pattern:
     * {@code {var/log}/{name}.%d{yyyy-MM-dd}-%i.log.gz.tmp} prior to completion.
     *
     * <p>Once rolling is complete the following files will exist at any given time:
     * <ul>
     *   <li>{@code {name}.log}</li>
     *   <li>up to {@code maxRolledFiles} {@code {name}.{date}-{rollIndex}.log.gz}</li>
     * </ul>
     */
    private Appender createLocalAppender(
            Configuration configuration,
            String name,
            int maxRolledFiles,
            int maxRolledSizeGb,
            LongSerialization safeLongSerialization) {
        // The envelope is present only when wrapped logs are requested and an entity exists;
        // otherwise the Optional is empty.
        Layout<?> layout = getJsonLayout(
                name, safeLongSerialization, produceWrappedLogs ? entity.map(LogEnvelope::entityEnvelope) : Optional.empty());
        // Console mode returns early, so no file, rollover or retention settings apply and
        // maxRolledFiles and maxRolledSizeGb are ignored.
        if (useConsole) {
            return Log4jAppenders.createConsoleAppender(name, configuration, layout);
        }

        // For "request" this gives var/log/request.%d{yyyy-MM-dd}-%i.log.gz; %i distinguishes
        // several rolls made on the same day.
        String rolledFilePattern = BASE_PATH + name + ".%d{yyyy-MM-dd}-%i.log.gz";
        // tmp suffix to prevent incomplete archived log stomp
        String temporaryCompressedFilePattern = rolledFilePattern + ".tmp";
        // Writes are buffered because immediate flush is off. Rolling happens when the daily
        // interval modulates, with up to 3600 seconds of random delay, or when the file reaches 1
        // GB, whichever comes first. The "nomax" index leaves the index unbounded, so retention is
        // left to the DeleteAction. That action scans BASE_PATH to depth 1, newest files first,
        // matching name plus dot through .log, .log.gz or .log.gz.tmp, which excludes the active
        // name.log. Older files are deleted once the count exceeds maxRolledFiles or the total
        // size exceeds maxRolledSizeGb. MeterAction marks the rollover meter for this name.
        return RollingRandomAccessFileAppender.newBuilder()
                .setName(name)
                .setConfiguration(configuration)
                .setLayout(layout)
                .setImmediateFlush(false)
                .withFileName(BASE_PATH + name + ".log")
                .withFilePattern(rolledFilePattern)
                .withPolicy(
                        CompositeTriggeringPolicy.createPolicy(
                                TimeBasedTriggeringPolicy.newBuilder()
                                        .withMaxRandomDelay((int)
                                                Duration.ofHours(1).getSeconds())
                                        .withModulate(true)
                                        .withInterval(1)
                                        .build(),
                                SizeBasedTriggeringPolicy.createPolicy("1 GB")))
                .withStrategy(
                        DefaultRolloverStrategy.newBuilder()
                                .withConfig(configuration)
                                .withTempCompressedFilePattern(temporaryCompressedFilePattern)
                                .withFileIndex("nomax")
                                .withCompressionLevelStr(Integer.toString(Deflater.BEST_SPEED))
                                .withCustomActions(
                                        new Action[] {
                                            new MeterAction(
                                                    Log4jLoggingMetrics.of(registry).rollover(name)),
                                            DeleteAction.createDeleteAction(
                                                    BASE_PATH,
                                                    false,
                                                    1,
                                                    false,
                                                    PathSortByModificationTime.createSorter(true),
                                                    new PathCondition[] {IfFileName.createNameCondition(
                                                            null,
                                                            Pattern.quote(name) + "\\..*\\.log(\\.gz(\\.tmp)?)?",
                                                            new PathCondition[] {IfAny.createOrCondition(
                                                                    IfAccumulatedFileCount.createFileCountCondition(
                                                                            maxRolledFiles),
                                                                    IfAccumulatedFileSize.createFileSizeCondition(
                                                                            maxRolledSizeGb + "G"))})},
                                                    null,
                                                    configuration)
                                        })
                                .build())
                .build();
    }

    /**
     * Wraps the given {@link Appender} in an {@link ErrorHandlingAppender} that ignores reported errors.
     */
    private Appender createErrorHandlingAppender(Appender appender) {
        // Errors reported by the wrapped appender are swallowed by the empty handler, so a failing
        // appender does not propagate errors to callers.
        return new ErrorHandlingAppender(appender, _throwable -> {}, Log4jLoggingMetrics.of(registry));
    }

    /**
     * Returns a new builder for a new instance of {@link Log4jSlsLoggingSubscribers}.
     */
    public static Builder builder() {
        // Each call returns an independent builder with its own defaults.
        return new Builder();
    }

    /**
     * Builder state is mutable; build reads all fields and may replace entity, so the values set
     * before build decide the outcome.
     */
    public static final class Builder {
        /**
         * Deprecated, use entity instead
         */
        @Nullable
        private String name;
        /**
         * Deprecated, use entity instead
         */
        private Optional<String> version;
        private Optional<Entity> entity;
        private boolean console;
        private Optional<Boolean> produceWrappedLogs;
        private Optional<String> subscriberName;
        private TaggedMetricRegistry taggedMetrics;

        /**
         * Defaults: console output, no entity or version, wrapped logs undecided, and the shared
         * singleton metric registry.
         */
        private Builder() {
            entity = Optional.empty();
            version = Optional.empty();
            console = true;
            produceWrappedLogs = Optional.empty();
            subscriberName = Optional.empty();
            taggedMetrics = SharedTaggedMetricRegistries.getSingleton();
        }

        /**
         * @deprecated Use {@link #entity(Entity)} instead
         */
        @Deprecated
        public Builder serviceName(String serviceName) {
            this.name = serviceName;
            return this;
        }

        public Builder entity(Entity value) {
            // A null entity fails here immediately, instead of surfacing later in build.
            this.entity = Optional.of(Preconditions.checkNotNull(value, "entity value must not be null"));
            return this;
        }

        /**
         * @deprecated Use {@link #entity(Entity)} instead
         */
        @Deprecated
        public Builder serviceVersion(Optional<String> serviceVersion) {
            this.version = Preconditions.checkNotNull(serviceVersion, "serviceVersion must not be null");
            return this;
        }

        public Builder produceWrappedLogs(boolean value) {
            // Stored as present so build can tell an explicit false apart from the default.
            this.produceWrappedLogs = Optional.of(value);
            return this;
        }

        public Builder useConsole(boolean useConsole) {
            this.console = useConsole;
            return this;
        }

        public Builder subscriberName(String value) {
            this.subscriberName = Optional.of(value);
            return this;
        }

        public Builder taggedMetrics(TaggedMetricRegistry value) {
            // A null registry is accepted here but makes build fail its null check.
            this.taggedMetrics = value;
            return this;
        }

        /**
         * @deprecated this option has no effect
         */
        @Deprecated
        public Builder outputType(OutputType value) {
            // The value is discarded; the builder is returned unchanged.
            return this;
        }

        /**
         * This is meant to be a private method for internal use inside SLS.
         * External users should call {@link SlsLoggingSubscribers#subscribe(String)} instead.
         */
        @Deprecated
        public SlsLoggingSubscribers build() {
            // With an entity, name and version must be unset, and wrapped logs default to false.
            // Without one, the name is required and an entity is derived from the version. For
            // example, serviceName("svc") with serviceVersion(Optional.of("1")) gives
            // Entity.of("svc", "1"), and wrapped logs then default to true.
            final String derivedName;
            final boolean derivedProduceWrappedLogs;
            if (entity.isPresent()) {
                Preconditions.checkState(
                        name == null && version.isEmpty(),
                        "serviceName and serviceVersion may not be provided if entity is");
                derivedName = entity.get().name();
                derivedProduceWrappedLogs = produceWrappedLogs.orElse(false);
            } else {
                derivedName = Preconditions.checkNotNull(name, "serviceName is required if entity is not provided");
                entity = version.map(serviceVersion -> Entity.of(derivedName, serviceVersion));
                derivedProduceWrappedLogs = produceWrappedLogs.orElseGet(entity::isPresent);
            }
            // Checked after the name and entity are resolved, so a missing name is reported before
            // a missing registry.
            Preconditions.checkNotNull(taggedMetrics, "TaggedMetricRegistry is required");
            return new InstrumentedSlsLoggingSubscribers(
                    new Log4jSlsLoggingSubscribers(
                            derivedName, this.entity, console, taggedMetrics, derivedProduceWrappedLogs),
                    taggedMetrics);
        }

        public SlsLoggingSubscribers.Subscription subscribe() {
            // Each call builds a new context and then subscribes under the configured name.
            Preconditions.checkState(subscriberName.isPresent(), "A subscriber name is required");
            return build().subscribe(subscriberName.get());
        }
    }
}

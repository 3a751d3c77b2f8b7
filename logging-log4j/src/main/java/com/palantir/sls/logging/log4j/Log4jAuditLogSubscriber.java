/*
 * Routes audit records into Log4j through a logger context owned by each subscriber: V2 records
 * and custom encoded values go to the "audit" logger, V3 records go to "audit.3", and V2 and V3
 * records may come paired with an entity. The builder checks the required names and constructs the
 * subscriber, which builds one configuration holding a logger and appender per name and starts the
 * context; the builder then registers five instrumented adapters with AuditLogger. Each appender
 * prints to the console or writes rolling gzipped files under var/log, with optional age-based
 * deletion. The returned subscription unsubscribes and stops the context once.
 */
package com.palantir.sls.logging.log4j;

import com.google.common.annotations.VisibleForTesting;
import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.SlsLoggingSubscribers;
import com.palantir.sls.logging.audit.AuditLogCustomSubscriber;
import com.palantir.sls.logging.audit.AuditLogV2Subscriber;
import com.palantir.sls.logging.audit.AuditLogV3Subscriber;
import com.palantir.sls.logging.audit.AuditLogger;
import com.palantir.sls.logging.audit.Encoder;
import com.palantir.sls.logging.audit.WrappedAuditLogV2Subscriber;
import com.palantir.sls.logging.audit.WrappedAuditLogV3Subscriber;
import com.palantir.sls.logging.log4j.Log4jAuditLoggingArgs.RollingFrequency;
import com.palantir.sls.spec.logging.AuditLogV2;
import com.palantir.sls.spec.logging.AuditLogV3;
import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.annotation.Nullable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.CronTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.appender.rolling.action.PathSortByModificationTime;
import org.apache.logging.log4j.core.async.AsyncLoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public final class Log4jAuditLogSubscriber implements
        AuditLogV3Subscriber,
        AuditLogV2Subscriber,
        AuditLogCustomSubscriber,
        WrappedAuditLogV3Subscriber,
        WrappedAuditLogV2Subscriber {

    /**
     * Intensity 50 is below FATAL's 100, and Log4j treats lower values as more severe, so audit
     * records pass any level threshold short of OFF.
     */
    private static final Level AUDIT_LEVEL = Level.forName("AUDIT", 50);

    /**
     * Each name serves as logger name, appender name and file base name, so V2 records land in
     * var/log/audit.log and V3 records in var/log/audit.3.log when files are used.
     */
    static final String AUDIT = "audit";
    static final String AUDIT_3 = "audit.3";

    private static final String LOG_SUFFIX = ".log";
    private static final String TMP_SUFFIX = ".tmp";
    /**
     * Rolled files get the day stamp and a rollover counter and are then gzipped; because of the
     * size trigger, several files can share one day and differ only in the counter.
     */
    private static final String FILE_PATTERN_SUFFIX = ".%d{yyyy-MM-dd}-%i.log.gz";
    /**
     * Matches the live file, rolled files and their compression temp files, e.g. name.log,
     * name.<day>-4.log.gz and name.<day>-4.log.gz.tmp, where the day part is four, two and two
     * digits joined by dashes.
     */
    private static final String NAME_CONDITION_REGEX_SUFFIX = "(\\.\\d{4}-\\d{2}-\\d{2}-\\d+)?\\.log(\\.gz(\\.tmp)?)?";
    private static final String SIZE_TRIGGER = "1 GB";

    private final Logger logger;
    private final Logger loggerV3;
    /**
     * Owned by this instance alone; both loggers come from it, and close stops it.
     */
    private final LoggerContext context;

    /**
     * Creates a Log4jAuditLogSubscriber with the default args.
     * @param logName the name of the log; corresponds to a single file in a non-console appender.
     * @param useConsole whether to write logs to console.
     * @param taggedMetricRegistry MetricRegistry to register metrics to.
     * @param async whether to use a log4j {@link AsyncLoggerContext}.
     * @param retentionInDays the number of days audit logs will be retained for.
     *                        Audit logs will not be deleted if this value is non-positive.
     * @param rollingFrequency how often audit logs will be rotated.
     * @param onFailure Callback to trigger when a failure is encountered during logging.
     */
    private Log4jAuditLogSubscriber(
            String logName,
            boolean useConsole,
            TaggedMetricRegistry taggedMetricRegistry,
            boolean async,
            int retentionInDays,
            RollingFrequency rollingFrequency,
            Consumer<Throwable> onFailure) {
        // Used only to register async context metrics below; createAppender builds its own metrics
        // from the same registry.
        Log4jLoggingMetrics metrics = Log4jLoggingMetrics.of(taggedMetricRegistry);
        context = async ? new AsyncLoggerContext("SLS-audit-" + logName)
                : new LoggerContext("SLS-audit-" + logName);
        Configuration configuration = Log4jAppenders.createConfiguration(
                "SLS-audit-" + logName + "-configuration", context);

        // Both appenders go into one configuration, so the context starts with both loggers
        // already wired to their appenders.
        addAppender(AUDIT,
                configuration,
                taggedMetricRegistry,
                useConsole,
                retentionInDays,
                rollingFrequency,
                onFailure);

        addAppender(AUDIT_3,
                configuration,
                taggedMetricRegistry,
                useConsole,
                retentionInDays,
                rollingFrequency,
                onFailure);

        // The loggers are fetched only after the context starts with this configuration, so they
        // resolve to the configured audit loggers.
        context.initialize();
        context.start(configuration);
        // Only an async context has extra metrics to register, and they are tagged sls-audit.
        if (context instanceof AsyncLoggerContext asyncContext) {
            Log4jAppenders.registerContextMetrics(asyncContext, metrics, "sls-audit");
        }
        // logger carries V2 and custom records and loggerV3 carries V3 records; the two go to
        // separate appenders and, when files are used, separate files.
        logger = context.getLogger(AUDIT);
        loggerV3 = context.getLogger(AUDIT_3);
    }

    @Override
    public void accept(AuditLogV3 auditLog) {
        // Checking the level first avoids building a JsonMessage when the record would be dropped.
        if (loggerV3.isEnabled(AUDIT_LEVEL)) {
            loggerV3.log(AUDIT_LEVEL, new JsonMessage(auditLog));
        }
    }

    @Override
    public void accept(Entity entity, AuditLogV3 auditLog) {
        if (loggerV3.isEnabled(AUDIT_LEVEL)) {
            loggerV3.log(AUDIT_LEVEL, new JsonMessage(entity, auditLog));
        }
    }

    @Override
    public void accept(AuditLogV2 auditLog) {
        if (logger.isEnabled(AUDIT_LEVEL)) {
            logger.log(AUDIT_LEVEL, new JsonMessage(auditLog));
        }
    }

    @Override
    public void accept(Entity entity, AuditLogV2 auditLog) {
        if (logger.isEnabled(AUDIT_LEVEL)) {
            logger.log(AUDIT_LEVEL, new JsonMessage(entity, auditLog));
        }
    }

    /**
     * Custom records share the audit logger and file with V2 records; the message carries the
     * value together with its encoder.
     */
    @Override
    public <T> void acceptCustom(T custom, Encoder<? super T> encoder) {
        if (logger.isEnabled(AUDIT_LEVEL)) {
            logger.log(AUDIT_LEVEL, new CustomAuditMessage<>(custom, encoder));
        }
    }

    /**
     * Waits up to one minute for the context to stop; it is reached only through the subscription
     * returned by subscribe.
     */
    private void close() {
        context.stop(1, TimeUnit.MINUTES);
    }

    private static void addAppender(
            String logName,
            Configuration configuration,
            TaggedMetricRegistry taggedMetricRegistry,
            boolean useConsole,
            int retentionInDays,
            RollingFrequency rollingFrequency,
            Consumer<Throwable> onFailure) {
        // The logger config is added to the configuration before the appender is attached to it.
        LoggerConfig loggerConfig = Log4jAppenders.createLoggerConfig(configuration, logName);
        configuration.addLogger(logName, loggerConfig);

        Appender appender = createAppender(logName,
                configuration,
                taggedMetricRegistry,
                useConsole,
                retentionInDays,
                rollingFrequency,
                onFailure);
        Log4jAppenders.addAppender(loggerConfig, configuration, appender);
    }

    /**
     * Builds the layout, then a console or file sink, then wraps that sink in an
     * ErrorHandlingAppender given onFailure and metrics; the layout's type is the log name, so
     * audit and audit.3 records are tagged apart.
     */
    @VisibleForTesting
    static Appender createAppender(
            String logName,
            Configuration configuration,
            TaggedMetricRegistry taggedMetricRegistry,
            boolean useConsole,
            int retentionInDays,
            RollingFrequency rollingFrequency,
            Consumer<Throwable> onFailure) {
        Log4jLoggingMetrics loggingMetrics = Log4jLoggingMetrics.of(taggedMetricRegistry);
        Layout<?> layout = new AuditLayout(
                JacksonObjectMapperLayout.builder()
                        .type(logName)
                        .setUnsafeLongs(true)
                        .metrics(taggedMetricRegistry)
                        .build(),
                loggingMetrics);

        // With useConsole set, retention and rolling frequency are ignored and nothing is written
        // under var/log.
        Appender appender = useConsole
                ? Log4jAppenders.createConsoleAppender(logName, configuration, layout)
                : createFileAppender(logName,
                configuration,
                taggedMetricRegistry,
                layout,
                retentionInDays,
                rollingFrequency);

        return new ErrorHandlingAppender(appender, onFailure, loggingMetrics);
    }

    @VisibleForTesting
    static RollingRandomAccessFileAppender createFileAppender(
            String logName,
            Configuration configuration,
            TaggedMetricRegistry taggedMetricRegistry,
            Layout<?> layout,
            int retentionInDays,
            RollingFrequency rollingFrequency) {
        // Paths are relative to the working directory. Each record is flushed at once only for a
        // synchronous context; an async context skips per-record flushes.
        return RollingRandomAccessFileAppender.newBuilder()
                .setName(logName)
                .setConfiguration(configuration)
                .setLayout(layout)
                .setImmediateFlush(!(configuration.getLoggerContext() instanceof AsyncLoggerContext))
                .withFileName("var/log/" + logName + LOG_SUFFIX)
                .withFilePattern("var/log/" + logName + FILE_PATTERN_SUFFIX)
                .withPolicy(createTriggeringPolicy(configuration, rollingFrequency))
                .withStrategy(createRolloverStrategy(logName, configuration, taggedMetricRegistry, retentionInDays))
                .build();
    }

    private static TriggeringPolicy createTriggeringPolicy(
            Configuration configuration,
            RollingFrequency rollingFrequency) {
        // A rollover happens on whichever fires first: the live file passing 1 GB or the cron
        // schedule from rollingFrequency, e.g. DAILY fires at midnight. The "true" makes the cron
        // policy evaluate its schedule at startup.
        return CompositeTriggeringPolicy.createPolicy(
                SizeBasedTriggeringPolicy.createPolicy(SIZE_TRIGGER),
                CronTriggeringPolicy.createPolicy(configuration, Boolean.TRUE.toString(), rollingFrequency.cron()));
    }

    private static RolloverStrategy createRolloverStrategy(
            String logName,
            Configuration configuration,
            TaggedMetricRegistry taggedMetricRegistry,
            int retentionInDays) {
        // Compression writes to a .log.gz.tmp file first, which the deletion regex also matches.
        // "nomax" puts no bound on the %i counter, so this strategy removes no files by count;
        // only the deletion action below removes old files.
        return DefaultRolloverStrategy.newBuilder()
                .withConfig(configuration)
                .withTempCompressedFilePattern("var/log/" + logName + FILE_PATTERN_SUFFIX + TMP_SUFFIX)
                .withFileIndex("nomax")
                .withCompressionLevelStr(Integer.toString(Deflater.BEST_SPEED)) //fastest gzip compression
                .withCustomActions(createRolloverActions(logName, configuration, taggedMetricRegistry, retentionInDays))
                .build();
    }

    private static Action[] createRolloverActions(
            String logName,
            Configuration configuration,
            TaggedMetricRegistry taggedMetricRegistry,
            int retentionInDays) {
        // The meter action is always first, so rollovers are counted whether or not deletion is
        // configured.
        MeterAction rolloverMetricAction = new MeterAction(
                Log4jLoggingMetrics.of(taggedMetricRegistry).rollover(logName));
        Optional<Action> maybeDeletionAction = createDeletionAction(logName, configuration, retentionInDays);

        if (maybeDeletionAction.isPresent()) {
            return new Action[] { rolloverMetricAction, maybeDeletionAction.get() };
        }
        return new Action[] { rolloverMetricAction };
    }

    private static Optional<Action> createDeletionAction(
            String logName,
            Configuration configuration,
            int retentionInDays) {
        // Non-positive retention, including the builder default of -1, means this strategy never
        // deletes files.
        if (retentionInDays <= 0) {
            return Optional.empty();
        }

        // Scans only var/log itself (depth 1, links not followed, not a dry run), newest files
        // first, and deletes a file whose name matches this log's regex and whose last
        // modification is older than retentionInDays; with retention 7, a rolled file untouched
        // for eight days is deleted. The live file matches the regex too.
        return Optional.of(DeleteAction.createDeleteAction(
                "var/log/",
                false,
                1,
                false,
                PathSortByModificationTime.createSorter(true),
                new PathCondition[] {
                        IfFileName.createNameCondition(
                        null,
                        createNameConditionRegex(logName),
                        new PathCondition[] {
                                IfLastModified.newBuilder().setAge(Duration.ofDays(retentionInDays)).build() })
                        },
                null,
                configuration));
    }

    /**
     * For audit, the regex cannot match audit.3.log: after "audit" it needs ".log" or a dot and
     * four digits, and ".3" is neither, so each appender deletes only its own files.
     */
    private static String createNameConditionRegex(String logName) {
        // The name is quoted so that the dot in "audit.3" is literal.
        return Pattern.quote(logName) + NAME_CONDITION_REGEX_SUFFIX;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defaults: console output, the shared singleton registry, a synchronous context, daily
     * rolling, no deletion and a failure callback that does nothing. name and subscriberName have
     * no default and are checked only in subscribe.
     */
    public static final class Builder {

        @Nullable
        private String name;
        @Nullable
        private String subscriberName;
        private TaggedMetricRegistry taggedMetrics = SharedTaggedMetricRegistries.getSingleton();
        private boolean async = false;
        private boolean useConsole = true;
        private int retentionInDays = -1;
        private RollingFrequency rollingFrequency = RollingFrequency.DAILY;
        private Consumer<Throwable> onFailure = _throwable -> {};

        public Builder name(String value) {
            this.name = value;
            return this;
        }

        public Builder subscriberName(String value) {
            this.subscriberName = value;
            return this;
        }

        public Builder useConsole(boolean value) {
            this.useConsole = value;
            return this;
        }

        public Builder async(boolean value) {
            this.async = value;
            return this;
        }

        public Builder retentionInDays(int value) {
            this.retentionInDays = value;
            return this;
        }

        public Builder rollingFrequency(RollingFrequency value) {
            this.rollingFrequency = value;
            return this;
        }

        public Builder taggedMetrics(TaggedMetricRegistry value) {
            this.taggedMetrics = value;
            return this;
        }

        public Builder onFailure(Consumer<Throwable> value) {
            this.onFailure = value;
            return this;
        }

        /**
         * Each call builds a new subscriber with its own logger context.
         */
        public SlsLoggingSubscribers.Subscription subscribe() {
            // name sets the context and file names; subscriberName is the key used with
            // AuditLogger.
            String auditProducerName = Preconditions.checkNotNull(name, "name is required");
            String auditSubscriberName = Preconditions.checkNotNull(subscriberName, "subscriberName is required");

            Log4jAuditLogSubscriber log4jAuditLogSubscriber = new Log4jAuditLogSubscriber(
                    auditProducerName,
                    useConsole,
                    taggedMetrics,
                    async,
                    retentionInDays,
                    rollingFrequency,
                    onFailure);

            // One subscriber backs five instrumented adapters, one per record shape, all
            // registered under the same subscriberName that is later passed to unsubscribe.
            AuditLogger.subscribe(auditSubscriberName,
                    new InstrumentedAuditLogV3Subscriber(log4jAuditLogSubscriber, taggedMetrics));
            AuditLogger.subscribe(auditSubscriberName,
                    new InstrumentedWrappedAuditLogV3Subscriber(log4jAuditLogSubscriber, taggedMetrics));
            AuditLogger.subscribe(auditSubscriberName,
                    new InstrumentedAuditLogV2Subscriber(log4jAuditLogSubscriber, taggedMetrics));
            AuditLogger.subscribe(auditSubscriberName,
                    new InstrumentedWrappedAuditLogV2Subscriber(log4jAuditLogSubscriber, taggedMetrics));
            AuditLogger.subscribe(auditSubscriberName,
                    new InstrumentedAuditLogCustomSubscriber(log4jAuditLogSubscriber, taggedMetrics));

            // The flag lets only the first close call run, even when calls race; the subscription
            // is dropped before the context is stopped.
            AtomicBoolean closed = new AtomicBoolean();
            return () -> {
                if (closed.compareAndSet(false, true)) {
                    AuditLogger.unsubscribe(auditSubscriberName);
                    log4jAuditLogSubscriber.close();
                }
            };
        }

        /**
         * Instances come only from builder().
         */
        private Builder() {}

    }
}

/*
 * Sets up log4j for service logging and tracks the logging-api subscriptions tied to it. Class
 * loading installs the JUL and JBoss bindings and registers a status listener before any other
 * method runs. initialize builds one started configuration: an INFO root logger, a marker filter,
 * and a console or rolling-file appender wrapped in an error-handling appender. It retries until
 * the logger context adopts that configuration, then attaches queue metrics if a registry was
 * given. initializeAll and initializeAuditLogging add subscriptions to a shared list, which
 * shutdown unsubscribes and clears after stopping the context and swapping in a console-only
 * configuration.
 */
package com.palantir.sls.logging.log4j.service;

import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.LogEnvelope;
import com.palantir.sls.logging.SlsLoggingSubscribers;
import com.palantir.sls.logging.log4j.ErrorHandlingAppender;
import com.palantir.sls.logging.log4j.Log4jAuditLogSubscriber;
import com.palantir.sls.logging.log4j.Log4jAuditLoggingArgs;
import com.palantir.sls.logging.log4j.Log4jLoggingMetrics;
import com.palantir.sls.logging.log4j.Log4jSlsLoggingSubscribers;
import com.palantir.sls.logging.log4j.Log4jWrappedServiceLogSubscriber;
import com.palantir.sls.logging.log4j.ServiceLogLayout;
import com.palantir.sls.logging.log4j.SlsStatusConsoleListener;
import com.palantir.sls.logging.service.ServiceLogger;
import com.palantir.tritium.metrics.registry.SharedTaggedMetricRegistries;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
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
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.jmx.RingBufferAdmin;
import org.slf4j.bridge.SLF4JBridgeHandler;

public final class Log4jServiceLogging {
    /**
     * Guards installBindings so its body runs at most once per class loader, even though both the
     * static initializer and outside callers invoke it.
     */
    private static final AtomicBoolean bindingsInstalled = new AtomicBoolean();
    private static final String SUBSCRIBER_NAME = "witchcraft";
    // service logging is hardcoded to write logs under var/log
    private static final String BASE_PATH = "var/log/";
    /**
     * Used as the appender name, the base of the log file names, the rollover meter's tag and the
     * queue metric's type.
     */
    private static final String SERVICE_APPENDER = "service";
    /**
     * Copy-on-write, so the forEach in shutdown walks a snapshot and does not fail if
     * subscriptions are added or removed meanwhile.
     */
    private static final List<SlsLoggingSubscribers.Subscription> subscriptions;

    /**
     * This is called when the class is classloaded to install bindings as early as possible.
     */
    public static void installBindings() {
        if (bindingsInstalled.compareAndSet(false, true)) {
            System.setProperty("org.jboss.logging.provider", "log4j2");
            // java.util.logging reads this property only when its LogManager is first loaded, so
            // it has no effect if JUL was already in use; the check on the next call covers that
            // case.
            System.setProperty(
                    "java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
            installJulBindingFallbackIfNecessary();
        }
    }

    static {
        // Runs before any other static method of this class can, so the bindings are in place as
        // early as the class is touched.
        installBindings();
        SlsStatusConsoleListener.register(Level.WARN);
        subscriptions = new CopyOnWriteArrayList<>();
    }

    private Log4jServiceLogging() {}

    public static void initialize(Log4jServiceLoggingArgs args) {
        Configuration config = createConfiguration(args);
        int attempts = 0;
        // Reinitialize log4j repeatedly until the configuration takes, giving up after 20 attempts.
        while (true) {
            // If a context already exists for this class loader, it can come back still holding an
            // older configuration, which is why the identity check below is needed.
            LoggerContext context = Configurator.initialize(Log4jServiceLogging.class.getClassLoader(), config);
            if (context.getConfiguration() == config) {
                // Context metrics are registered only once the configuration has taken, and only
                // when a registry was supplied; there is no singleton fallback here.
                args.taggedMetricRegistry()
                        .map(Log4jLoggingMetrics::of)
                        .ifPresent(Log4jServiceLogging::registerContextMetrics);
                break;
            }
            // attempts counts failures, so the 20th failed pass makes it 20 and throws; at most 20
            // Configurator.initialize calls happen.
            Preconditions.checkState(++attempts < 20, "Failed to initialize Log4jServiceLogging");
            // Resets the context to the INITIALIZED lifecycle state, the only state in which
            // log4j's context factory starts a context with a supplied configuration, so the next
            // pass can install config.
            context.initialize();
        }
    }

    /** Initializes both service logging and the registers wiring the service logging api. */
    public static void initializeAll(Log4jLoggingArgs args) {
        // Copies the fields across and leaves the deprecated ones unset; because entity is
        // required in Log4jLoggingArgs, the envelope exists whenever produceWrappedLogs is true.
        initialize(Log4jServiceLoggingArgs.builder()
                .produceWrappedLogs(args.produceWrappedLogs())
                .entity(args.entity())
                .redactor(args.redactor())
                .taggedMetricRegistry(args.taggedMetricRegistry())
                .tags(args.tags())
                .useConsole(args.useConsole())
                .build());
        ServiceLogger.subscribe(SUBSCRIBER_NAME, Log4jWrappedServiceLogSubscriber.INSTANCE);

        // Kept in the shared list so shutdown can unsubscribe it; unlike initialize, this falls
        // back to the shared singleton registry when none is given.
        subscriptions.add(Log4jSlsLoggingSubscribers.builder()
                .useConsole(args.useConsole())
                .entity(args.entity())
                .produceWrappedLogs(args.produceWrappedLogs())
                .subscriberName(SUBSCRIBER_NAME)
                .taggedMetrics(args.taggedMetricRegistry().orElseGet(SharedTaggedMetricRegistries::getSingleton))
                .subscribe());
    }

    /**
     * This method has been deprecated. Please use {@link #initializeAuditLogging(Log4jAuditLoggingArgs)} instead so that
     * {@link SlsLoggingSubscribers.Subscription} can be returned.
     */
    @Deprecated
    public static void initializeAudit(Log4jAuditLoggingArgs args) {
        // The returned subscription is dropped, but it stays in the shared list, so shutdown still
        // unsubscribes it.
        initializeAuditLogging(args);
    }

    /**
     * Initializes audit logging.
     *
     * @param args {@link Log4jAuditLoggingArgs} that contain parameters needed for creating an audit logger
     * @return a subscription that allows callers to unsubscribe an audit subscription, the caller should store this
     * subscription and call {@link SlsLoggingSubscribers.Subscription#unsubscribe()} when no longer needed.
     */
    public static SlsLoggingSubscribers.Subscription initializeAuditLogging(Log4jAuditLoggingArgs args) {
        SlsLoggingSubscribers.Subscription subscription = Log4jAuditLogSubscriber.builder()
                .name(args.entity().name())
                .subscriberName(SUBSCRIBER_NAME)
                .useConsole(args.useConsole())
                .async(args.async())
                .retentionInDays(args.retentionInDays())
                .rollingFrequency(args.rollingFrequency())
                .taggedMetrics(args.taggedMetricRegistry().orElseGet(SharedTaggedMetricRegistries::getSingleton))
                .onFailure(args.onFailure())
                .subscribe();
        subscriptions.add(subscription);
        // The wrapper removes the inner subscription from the list before unsubscribing it, so a
        // later shutdown does not unsubscribe it a second time.
        return () -> {
            subscriptions.remove(subscription);
            subscription.unsubscribe();
        };
    }

    /** Shuts down both service logging and the configured registers wiring the service logging api. */
    public static void shutdown() {
        LoggerContext context = getContext();
        // Waits up to one minute for the context to stop before its configuration is replaced.
        context.stop(1, TimeUnit.MINUTES);
        context.setConfiguration(InternalSlsServiceConfigurationFactory.buildDefaultConfiguration());
        // This covers subscriptions from initializeAll and from both audit methods; the list is
        // cleared only after every one has been unsubscribed.
        subscriptions.forEach(SlsLoggingSubscribers.Subscription::unsubscribe);
        subscriptions.clear();
    }

    static Configuration createConfiguration(Log4jServiceLoggingArgs args) {
        // Disabling log4j's shutdown hook means the context is not stopped at JVM exit, so
        // shutdown() has to be called to stop it.
        ConfigurationBuilder<BuiltConfiguration> authoringBuilder = ConfigurationBuilderFactory.newConfigurationBuilder()
                .setConfigurationName("sls-service")
                .setShutdownHook("disable");

        // All configuration is done on the root logger
        authoringBuilder.add(authoringBuilder.newRootLogger(Level.INFO, false));

        // Always accept events carrying the marker that our wrapped service log subscriber produces
        authoringBuilder.add(
                authoringBuilder.newFilter("MarkerFilter", Filter.Result.ACCEPT, Filter.Result.NEUTRAL)
                        .addAttribute("marker", "SLS_WRAPPED_SERVICE"));

        Configuration config = authoringBuilder.build();
        // The configuration is started before any appender is built, because the appender builders
        // and the delete action below are given this configuration.
        config.start();
        Appender localAppender = createLocalAppender(args, config);
        // Log events reach the local appender only through this wrapper; the throwable handler
        // passed to it does nothing.
        Appender appender = createErrorHandlingAppender(args, localAppender);
        addAppender(config, appender);
        return config;
    }

    private static Appender createLocalAppender(Log4jServiceLoggingArgs args, Configuration config) {
        // The envelope is set only when produceWrappedLogs is true and an entity is present; with
        // produceWrappedLogs true but no entity, the layout gets an empty envelope.
        Layout<?> layout = getJsonLayout(args, args.produceWrappedLogs() ? args.entity().map(LogEnvelope::entityEnvelope) : Optional.empty());

        // The console branch returns early, so console output gets no rollover, compression,
        // deletion or rollover meter.
        if (args.useConsole()) {
            return ConsoleAppender.newBuilder()
                    .setName(SERVICE_APPENDER)
                    .setFollow(true)
                    .setDirect(false)
                    .setConfiguration(config)
                    .setLayout(layout)
                    .build();
        }

        // %d is replaced by the day and %i by a counter within that day, so a size-triggered
        // second rollover on the same day gets the next index.
        String filePattern = BASE_PATH + "service.%d{yyyy-MM-dd}-%i.log.gz";
        // Compression writes to this .tmp name first; the delete pattern below also matches
        // .log.gz.tmp, so leftover temp files count toward the limits.
        String tmpPattern = filePattern + ".tmp";
        List<Action> customActions = new ArrayList<>(2);
        // The meter is added only when a registry is present; it is listed before the delete
        // action.
        args.taggedMetricRegistry()
                .map(Log4jLoggingMetrics::of)
                .map(metrics -> new MeterAction(metrics.rollover(SERVICE_APPENDER)))
                .ifPresent(customActions::add);
        // Files are sorted newest first at depth 1 under var/log; once more than 30 files, or more
        // than 5G in total, have been counted, the rest are deleted. With 35 archives, the 5
        // oldest go. The live service.log does not match the pattern, because it needs a dot after
        // "service.".
        customActions.add(DeleteAction.createDeleteAction(
                BASE_PATH,
                false,
                1,
                false,
                PathSortByModificationTime.createSorter(true),
                new PathCondition[] {IfFileName.createNameCondition(
                        null,
                        SERVICE_APPENDER + "\\..*\\.log(.gz(.tmp)?)?",
                        IfAny.createOrCondition(
                                IfAccumulatedFileCount.createFileCountCondition(30),
                                IfAccumulatedFileSize.createFileSizeCondition("5G")))},
                null,
                config));

        // Writes are buffered without an immediate flush. Rollover happens daily, aligned to the
        // interval and delayed randomly by up to 3600 seconds, or once the file exceeds 1 GB.
        // "nomax" lets %i grow without a cap, and BEST_SPEED is gzip level 1.
        return RollingRandomAccessFileAppender.newBuilder()
                .setName(SERVICE_APPENDER)
                .setConfiguration(config)
                .setLayout(layout)
                .setImmediateFlush(false)
                .withFileName(BASE_PATH + SERVICE_APPENDER + ".log")
                .withFilePattern(filePattern)
                .withPolicy(CompositeTriggeringPolicy.createPolicy(
                        TimeBasedTriggeringPolicy.newBuilder()
                                .withModulate(true)
                                .withInterval(1) // daily rollover
                                // spread rollovers randomly over up to an hour
                                .withMaxRandomDelay((int) Duration.ofHours(1).getSeconds())
                                .build(),
                        SizeBasedTriggeringPolicy.createPolicy("1 GB")))
                .withStrategy(DefaultRolloverStrategy.newBuilder()
                        .withConfig(config)
                        .withTempCompressedFilePattern(tmpPattern)
                        .withFileIndex("nomax")
                        .withCompressionLevelStr(Integer.toString(Deflater.BEST_SPEED)) // gzip
                        .withCustomActions(customActions.toArray(new Action[0]))
                        .build())
                .build();
    }

    private static Appender createErrorHandlingAppender(Log4jServiceLoggingArgs args, Appender localAppender) {
        // Falls back to the shared singleton registry, so the wrapper always gets a metrics
        // instance even when the caller supplied no registry.
        TaggedMetricRegistry taggedMetricRegistry =
                args.taggedMetricRegistry().orElseGet(SharedTaggedMetricRegistries::getSingleton);
        return new ErrorHandlingAppender(
                localAppender, _throwable -> {}, Log4jLoggingMetrics.of(taggedMetricRegistry));
    }

    private static Layout<?> getJsonLayout(Log4jServiceLoggingArgs args, Optional<LogEnvelope> envelope) {
        return ServiceLogLayout.newBuilder()
                .taggedMetrics(args.taggedMetricRegistry().orElseGet(SharedTaggedMetricRegistries::getSingleton))
                .stackTraceElementRedactor(args.redactor())
                .envelope(envelope)
                .tags(args.tags())
                .build();
    }

    private static void addAppender(Configuration config, Appender appender) {
        // The appender is started before it is registered, so it is running by the time the root
        // logger can route events to it.
        appender.start();
        config.addAppender(appender);
        // A null level and filter mean the root logger sends it every event it accepts.
        config.getRootLogger().addAppender(appender, null, null);
    }

    private static LoggerContext getContext() {
        // The cast assumes log4j-core backs the API; any other context implementation would throw
        // ClassCastException here.
        return (LoggerContext) LogManager.getContext(false);
    }

    private static void registerContextMetrics(Log4jLoggingMetrics metrics) {
        LoggerContext context = getContext();
        // If we're using the AsyncLoggerContext, report the number of messages currently in its queue.
        if (context instanceof AsyncLoggerContext asyncContext) {
            RingBufferAdmin queue = asyncContext.createRingBufferAdmin();
            metrics.queue()
                    .type(SERVICE_APPENDER)
                    .build(() -> queue.getBufferSize() - queue.getRemainingCapacity());
            // Shares the same ring buffer admin and metrics as the gauge, and is started before it
            // is added to the running configuration.
            FineGrainedLevelLimitingFilter limitingFilter = new FineGrainedLevelLimitingFilter(queue, metrics);
            limitingFilter.start();
            context.getConfiguration().addFilter(limitingFilter);
        }
    }

    /**
     * synchronized locks on the class object. This runs only if the JUL LogManager property did
     * not take effect.
     */
    private static synchronized void installJulBindingFallbackIfNecessary() {
        // Lock on `Log4jServiceLogging`
        if (!(java.util.logging.LogManager.getLogManager() instanceof org.apache.logging.log4j.jul.LogManager)) {
            // Configure JUL to SLF4J binding as a fallback.
            if (!SLF4JBridgeHandler.isInstalled()) {
                // The root logger's existing JUL handlers are removed first, so JUL records go
                // only through the bridge; the isInstalled check keeps the bridge from being added
                // twice.
                SLF4JBridgeHandler.removeHandlersForRootLogger();
                SLF4JBridgeHandler.install();
            }
        }
    }
}

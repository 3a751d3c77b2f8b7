/*
 * Bridges SLF4J calls onto a log4j ExtendedLogger. Each level has ten printing methods that pack
 * their arguments into an array, using one shared empty array when there are none, and pass them
 * to a private log method that uses this class's name as the caller FQCN. The LocationAwareLogger
 * entry point passes the caller's own FQCN and an integer level instead. Both reach emit, which
 * converts the SLF4J marker, returns early when the level and marker are disabled, and otherwise
 * logs a ParameterizedMessage.
 */
package com.palantir.sls.logging.log4j.slf4j;

import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.slf4j.Marker;
import org.slf4j.spi.LocationAwareLogger;

/**
 * An SLF4J logger that hands each call to a log4j logger with its format and arguments unformatted,
 * so the event carries a parameterized message. A throwable, given explicitly or as the last
 * argument, becomes the event's thrown. Uses only SLF4J API that 1.7 and 2.0 share.
 */
final class SlsLog4jSlf4jLogger implements LocationAwareLogger {
    /**
     * Given to log4j as the facade class name; log4j looks past frames up to this class to find
     * the location of the code that logged.
     */
    private static final String FQCN = SlsLog4jSlf4jLogger.class.getName();
    /**
     * Used for every call without arguments, so those calls allocate no array; emit sees length
     * zero and skips the trailing-throwable check.
     */
    private static final Object[] NO_ARGS = new Object[0];

    /**
     * The SLF4J name is kept apart from the log4j logger and returned unchanged by getName.
     */
    private final String name;
    private final ExtendedLogger logger;

    SlsLog4jSlf4jLogger(String name, ExtendedLogger logger) {
        this.name = name;
        this.logger = logger;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Checks without a marker ask log4j with the level alone; the marker variants convert the
     * marker first, on each call.
     */
    @Override
    public boolean isTraceEnabled() {
        return logger.isEnabled(Level.TRACE);
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return logger.isEnabled(Level.TRACE, convert(marker));
    }

    /**
     * Even with no arguments the text goes on unformatted as a format, with an empty argument
     * list.
     */
    @Override
    public void trace(String msg) {
        log(Level.TRACE, null, msg, NO_ARGS, null);
    }

    /**
     * A new one-element array is made on each call, before emit checks whether the level is
     * enabled.
     */
    @Override
    public void trace(String format, Object arg) {
        log(Level.TRACE, null, format, new Object[] {arg}, null);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        log(Level.TRACE, null, format, new Object[] {arg1, arg2}, null);
    }

    /**
     * The caller's varargs array is passed on as it is, without a copy.
     */
    @Override
    public void trace(String format, Object... arguments) {
        log(Level.TRACE, null, format, arguments, null);
    }

    /**
     * An explicit throwable goes to emit as thrown, with no arguments, so the message text stays
     * as given.
     */
    @Override
    public void trace(String msg, Throwable t) {
        log(Level.TRACE, null, msg, NO_ARGS, t);
    }

    /**
     * Marker variants match the unmarked ones and differ only in passing the marker for emit to
     * convert.
     */
    @Override
    public void trace(Marker marker, String msg) {
        log(Level.TRACE, marker, msg, NO_ARGS, null);
    }

    @Override
    public void trace(Marker marker, String format, Object arg) {
        log(Level.TRACE, marker, format, new Object[] {arg}, null);
    }

    @Override
    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.TRACE, marker, format, new Object[] {arg1, arg2}, null);
    }

    @Override
    public void trace(Marker marker, String format, Object... arguments) {
        log(Level.TRACE, marker, format, arguments, null);
    }

    @Override
    public void trace(Marker marker, String msg, Throwable t) {
        log(Level.TRACE, marker, msg, NO_ARGS, t);
    }
    /**
     * The DEBUG methods follow the TRACE pattern exactly, changing only the level passed to log.
     */
    @Override
    public boolean isDebugEnabled() {
        return logger.isEnabled(Level.DEBUG);
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return logger.isEnabled(Level.DEBUG, convert(marker));
    }

    @Override
    public void debug(String msg) {
        log(Level.DEBUG, null, msg, NO_ARGS, null);
    }

    @Override
    public void debug(String format, Object arg) {
        log(Level.DEBUG, null, format, new Object[] {arg}, null);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        log(Level.DEBUG, null, format, new Object[] {arg1, arg2}, null);
    }

    @Override
    public void debug(String format, Object... arguments) {
        log(Level.DEBUG, null, format, arguments, null);
    }

    @Override
    public void debug(String msg, Throwable t) {
        log(Level.DEBUG, null, msg, NO_ARGS, t);
    }

    @Override
    public void debug(Marker marker, String msg) {
        log(Level.DEBUG, marker, msg, NO_ARGS, null);
    }

    @Override
    public void debug(Marker marker, String format, Object arg) {
        log(Level.DEBUG, marker, format, new Object[] {arg}, null);
    }

    @Override
    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.DEBUG, marker, format, new Object[] {arg1, arg2}, null);
    }

    @Override
    public void debug(Marker marker, String format, Object... arguments) {
        log(Level.DEBUG, marker, format, arguments, null);
    }

    @Override
    public void debug(Marker marker, String msg, Throwable t) {
        log(Level.DEBUG, marker, msg, NO_ARGS, t);
    }
    /**
     * INFO methods, the same shape again with Level.INFO.
     */
    @Override
    public boolean isInfoEnabled() {
        return logger.isEnabled(Level.INFO);
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return logger.isEnabled(Level.INFO, convert(marker));
    }

    @Override
    public void info(String msg) {
        log(Level.INFO, null, msg, NO_ARGS, null);
    }

    @Override
    public void info(String format, Object arg) {
        log(Level.INFO, null, format, new Object[] {arg}, null);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        log(Level.INFO, null, format, new Object[] {arg1, arg2}, null);
    }

    @Override
    public void info(String format, Object... arguments) {
        log(Level.INFO, null, format, arguments, null);
    }

    @Override
    public void info(String msg, Throwable t) {
        log(Level.INFO, null, msg, NO_ARGS, t);
    }

    @Override
    public void info(Marker marker, String msg) {
        log(Level.INFO, marker, msg, NO_ARGS, null);
    }

    @Override
    public void info(Marker marker, String format, Object arg) {
        log(Level.INFO, marker, format, new Object[] {arg}, null);
    }

    @Override
    public void info(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.INFO, marker, format, new Object[] {arg1, arg2}, null);
    }

    @Override
    public void info(Marker marker, String format, Object... arguments) {
        log(Level.INFO, marker, format, arguments, null);
    }

    @Override
    public void info(Marker marker, String msg, Throwable t) {
        log(Level.INFO, marker, msg, NO_ARGS, t);
    }
    /**
     * WARN methods, the same shape with Level.WARN.
     */
    @Override
    public boolean isWarnEnabled() {
        return logger.isEnabled(Level.WARN);
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return logger.isEnabled(Level.WARN, convert(marker));
    }

    @Override
    public void warn(String msg) {
        log(Level.WARN, null, msg, NO_ARGS, null);
    }

    @Override
    public void warn(String format, Object arg) {
        log(Level.WARN, null, format, new Object[] {arg}, null);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        log(Level.WARN, null, format, new Object[] {arg1, arg2}, null);
    }

    @Override
    public void warn(String format, Object... arguments) {
        log(Level.WARN, null, format, arguments, null);
    }

    @Override
    public void warn(String msg, Throwable t) {
        log(Level.WARN, null, msg, NO_ARGS, t);
    }

    @Override
    public void warn(Marker marker, String msg) {
        log(Level.WARN, marker, msg, NO_ARGS, null);
    }

    @Override
    public void warn(Marker marker, String format, Object arg) {
        log(Level.WARN, marker, format, new Object[] {arg}, null);
    }

    @Override
    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.WARN, marker, format, new Object[] {arg1, arg2}, null);
    }

    @Override
    public void warn(Marker marker, String format, Object... arguments) {
        log(Level.WARN, marker, format, arguments, null);
    }

    @Override
    public void warn(Marker marker, String msg, Throwable t) {
        log(Level.WARN, marker, msg, NO_ARGS, t);
    }
    /**
     * ERROR methods, the same shape with Level.ERROR.
     */
    @Override
    public boolean isErrorEnabled() {
        return logger.isEnabled(Level.ERROR);
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return logger.isEnabled(Level.ERROR, convert(marker));
    }

    @Override
    public void error(String msg) {
        log(Level.ERROR, null, msg, NO_ARGS, null);
    }

    @Override
    public void error(String format, Object arg) {
        log(Level.ERROR, null, format, new Object[] {arg}, null);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        log(Level.ERROR, null, format, new Object[] {arg1, arg2}, null);
    }

    @Override
    public void error(String format, Object... arguments) {
        log(Level.ERROR, null, format, arguments, null);
    }

    @Override
    public void error(String msg, Throwable t) {
        log(Level.ERROR, null, msg, NO_ARGS, t);
    }

    @Override
    public void error(Marker marker, String msg) {
        log(Level.ERROR, marker, msg, NO_ARGS, null);
    }

    @Override
    public void error(Marker marker, String format, Object arg) {
        log(Level.ERROR, marker, format, new Object[] {arg}, null);
    }

    @Override
    public void error(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.ERROR, marker, format, new Object[] {arg1, arg2}, null);
    }

    @Override
    public void error(Marker marker, String format, Object... arguments) {
        log(Level.ERROR, marker, format, arguments, null);
    }

    @Override
    public void error(Marker marker, String msg, Throwable t) {
        log(Level.ERROR, marker, msg, NO_ARGS, t);
    }

    /**
     * Entry for callers that supply their own FQCN and an integer level; toLevel maps the level
     * and a null argument array becomes NO_ARGS, so emit can read its length.
     */
    @Override
    public void log(Marker marker, String fqcn, int level, String message, Object[] argArray, Throwable t) {
        emit(fqcn, toLevel(level), marker, message, argArray == null ? NO_ARGS : argArray, t);
    }

    /**
     * Every level method ends here, with the FQCN fixed to this class so log4j takes the location
     * from whoever called the SLF4J logger.
     */
    private void log(Level level, @Nullable Marker marker, String format, Object[] args, @Nullable Throwable thrown) {
        emit(FQCN, level, marker, format, args, thrown);
    }

    private void emit(
            String fqcn, Level level, @Nullable Marker marker, String format, Object[] args, @Nullable Throwable thrown) {
        // Converted once, then used for both the enabled check and the log call.
        org.apache.logging.log4j.Marker log4jMarker = convert(marker);
        // The check comes before the throwable search and the message object, so a disabled call
        // builds no ParameterizedMessage.
        if (!logger.isEnabled(level, log4jMarker)) {
            return;
        }
        Throwable throwable = thrown;
        // An explicit throwable wins; otherwise a Throwable in the last argument slot is used. For
        // example, error("failed {}", 2, ex) arrives with args [2, ex] and thrown null, so ex
        // becomes the throwable and args still hold both values.
        if (throwable == null && args.length > 0 && args[args.length - 1] instanceof Throwable last) {
            throwable = last;
        }
        // The message keeps the raw format and arguments, so layouts further on can read the
        // format and each parameter rather than one rendered string.
        logger.logMessage(fqcn, level, log4jMarker, new ParameterizedMessage(format, args), throwable);
    }

    /**
     * Maps the integer level constants of LocationAwareLogger to log4j levels; ERROR_INT and any
     * value not listed fall to the default, so an unknown level logs as ERROR.
     */
    private static Level toLevel(int level) {
        switch (level) {
            case TRACE_INT:
                return Level.TRACE;
            case DEBUG_INT:
                return Level.DEBUG;
            case INFO_INT:
                return Level.INFO;
            case WARN_INT:
                return Level.WARN;
            default:
                return Level.ERROR;
        }
    }

    /** The log4j marker of the same name, with the marker's references as its parents. */
    @Nullable
    private static org.apache.logging.log4j.Marker convert(@Nullable Marker marker) {
        // With no SLF4J marker there is no log4j marker, and null is passed on to log4j.
        if (marker == null) {
            return null;
        }
        // MarkerManager returns the same marker object for a name each time, so parents added here
        // stay on that shared marker for later calls too.
        org.apache.logging.log4j.Marker converted = MarkerManager.getMarker(marker.getName());
        Iterator<Marker> references = marker.iterator();
        while (references.hasNext()) {
            // Each reference is converted in the same way, recursively, so a chain in which A
            // references B and B references C gives log4j marker A with parent B, which has parent
            // C.
            converted.addParents(convert(references.next()));
        }
        return converted;
    }
}

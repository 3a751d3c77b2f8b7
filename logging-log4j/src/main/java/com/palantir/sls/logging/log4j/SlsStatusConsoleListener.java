/*
 * Formats each log4j status event as one JSON line on standard output and attaches that listener
 * to the global StatusLogger. The outer class only owns an inner listener: register attaches one
 * without keeping a handle, and close detaches the instance's own listener. The inner listener
 * appends the JSON fields in a fixed order and escapes each variable piece starting from the
 * offset where it began. A message counted as safe fills the message field; any other message is
 * replaced by REDACTED and copied into unsafeParams instead.
 */
package com.palantir.sls.logging.log4j;

import com.google.errorprone.annotations.CompileTimeConstant;
import com.palantir.constant.strings.lib.ConstantStrings;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;
import com.palantir.sls.logging.redaction.StackTraceElementRedactor;
import com.palantir.sls.spec.logging.LogLevel;

import java.io.Closeable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.spi.StandardLevel;
import org.apache.logging.log4j.status.StatusData;
import org.apache.logging.log4j.status.StatusListener;
import org.apache.logging.log4j.status.StatusLogger;
import org.apache.logging.log4j.util.StringBuilders;

/**
 * A status listener which writes log4j status events to standard output in SLS service log format.
 * Messages that are not compile-time constants (and do not carry {@link #SPECIAL_PREFIX}) are redacted
 * from the safe message and recorded as an unsafe parameter instead.
 */
public final class SlsStatusConsoleListener implements Closeable {

    /**
     * A message starting with this text counts as safe and loses the prefix before output, so the
     * prefix followed by "Started" prints as just "Started".
     */
    @CompileTimeConstant
    public static final String SPECIAL_PREFIX = "[sls-logging special prefix]";

    private final Internal internal;

    /** Registers with {@link StatusLogger#getLogger()} immediately. */
    public static void register(Level statusLevel) {
        // The wrapper is created only to reach its listener; nothing is returned, so callers of
        // register cannot later close it.
        StatusLogger.getLogger().registerListener(new SlsStatusConsoleListener(statusLevel).internal);
    }

    SlsStatusConsoleListener(Level statusLevel) {
        this.internal = new Internal(statusLevel);
    }

    @Override
    public void close() {
        StatusLogger.getLogger().removeListener(internal);
    }

    private static final class Internal implements StatusListener {

        /**
         * Handed back through getStatusLevel; log itself applies no level check.
         */
        private final Level statusLevel;

        private Internal(Level statusLevel) {
            this.statusLevel = statusLevel;
        }

        @Override
        public void log(StatusData data) {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"type\":\"service.1\",\"level\":\"");
            sb.append(asLogLevel(data.getLevel().getStandardLevel()));
            sb.append("\",\"time\":\"");
            sb.append(data.getInstant());
            sb.append("\",");
            sb.append("\"origin\":\"com.palantir.sls.logging.log4j.SlsStatusConsoleListener"
                    + "\",\"thread\":\"");
            // Escaping starts at this offset so only the thread name is escaped, not the JSON
            // already written before it.
            int origin = sb.length();

            sb.append(data.getThreadName());
            StringBuilders.escapeJson(sb, origin);

            String msg = data.getMessage().getFormattedMessage();
            boolean safe;
            // The prefix test runs first, so a prefixed message is safe even when it is not a
            // compile-time constant.
            if (msg.startsWith(SPECIAL_PREFIX)) {
                safe = true;
                msg = msg.substring(SPECIAL_PREFIX.length());
            } else {
                safe = ConstantStrings.isCompileTimeConstant(msg);
            }

            sb.append("\",\"message\":\"");
            if (!safe) {
                sb.append("REDACTED");
            } else {
                int msgLoc = sb.length();

                sb.append(msg);
                StringBuilders.escapeJson(sb, msgLoc);
            }

            // The safe flag is true in both branches because the message field holds either
            // escaped constant text or the literal REDACTED.
            sb.append("\",\"safe\":true");
            // Stack trace fields use the same compile-time-constant test as messages, and no
            // frames are redacted.
            appendStackTrace(data.getThrowable(), sb);
            if (!safe) {
                sb.append(",\"unsafeParams\":{\"message\":\"");
                int msgLoc = sb.length();
                // Written only when the message was redacted above, so the unsafe text never
                // appears in the message field.
                sb.append(msg); // this may or may not be safe, so it is recorded as an unsafe parameter.
                StringBuilders.escapeJson(sb, msgLoc);
                sb.append("\"}");
            }
            sb.append("}");

            // println ends the object with a newline, so each status event stays on one output
            // line.
            System.out.println(sb);
        }

        private static void appendStackTrace(Throwable throwable, StringBuilder sb) {
            ServiceLogStackTraceEncodingUtils.appendStackTrace(
                    throwable,
                    sb,
                    ConstantStrings::isCompileTimeConstant,
                    StackTraceElementRedactor.REDACT_NOTHING);
        }

        @Override
        public Level getStatusLevel() {
            return statusLevel;
        }

        @Override
        public void close() {
            // nothing to do, System.out is a global stream
        }

        @Override
        public String toString() {
            return "Internal{" + statusLevel + '}';
        }

        private static LogLevel asLogLevel(StandardLevel standardLevel) {
            // ALL maps to TRACE and OFF maps to FATAL, so every listed constant has a level; the
            // throw is reached only for a constant not named here.
            switch (standardLevel) {
                case TRACE:
                case ALL:
                    return LogLevel.TRACE;
                case DEBUG:
                    return LogLevel.DEBUG;
                case INFO:
                    return LogLevel.INFO;
                case WARN:
                    return LogLevel.WARN;
                case ERROR:
                    return LogLevel.ERROR;
                case FATAL:
                case OFF:
                    return LogLevel.FATAL;
            }
            throw new SafeIllegalArgumentException("Unknown level", SafeArg.of("standardLevel", standardLevel));
        }
    }
}

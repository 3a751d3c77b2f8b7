/*
 * Writes a throwable, together with its suppressed and cause chain, as a single JSON "stacktrace"
 * string field. The recursion gives each throwable an index in first-visit order through an
 * identity map. A throwable seen a second time prints as a {throwableN} reference, which also
 * stops cycles. A message is written only if it comes from SafeLoggable, passes the
 * StringSafetyValidator, or is an exempt NullPointerException message; otherwise a
 * {throwableN_message} placeholder is written. Frames shared with the enclosing trace collapse
 * into "... N more", and the raw text is JSON-escaped in one pass at the end.
 */
package com.palantir.sls.logging.log4j;

import com.google.common.base.Strings;
import com.palantir.logsafe.SafeLoggable;
import com.palantir.logsafe.Unsafe;
import com.palantir.sls.logging.Indentation;
import com.palantir.sls.logging.ServiceLogs;
import com.palantir.sls.logging.redaction.StackTraceElementRedactor;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.logging.log4j.util.StringBuilders;

final class ServiceLogStackTraceEncodingUtils {

    /**
     * The root throwable has no enclosing trace, so none of its frames are collapsed.
     */
    private static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

    static void appendStackTrace(
            @Nullable Throwable throwable,
            StringBuilder sb,
            StringSafetyValidator stringSafetyValidator,
            StackTraceElementRedactor stackTraceElementRedactor) {
        if (throwable != null) {
            // The leading comma requires the caller to have already written at least one field of
            // the open JSON object.
            sb.append(",\"stacktrace\":\"");
            // Marks where the raw text starts, so escapeJson touches only the appended text and
            // not the JSON written before it.
            int before = sb.length();
            appendStackTrace(
                    throwable,
                    throwable.getStackTrace(),
                    EMPTY_STACK_TRACE,
                    sb,
                    new IdentityHashMap<>(),
                    Indentation.none(),
                    stringSafetyValidator,
                    stackTraceElementRedactor);
            // Escaping after writing turns newlines, tabs, quotes and backslashes in the text into
            // JSON escapes in place.
            StringBuilders.escapeJson(sb, before);
            sb.append('"');
        }
    }

    /**
     * Append {@code throwable}'s details into {@code sb}.
     *
     * @param throwable throwable to encode
     * @param throwableStackTrace the throwable's stack-trace
     * @param enclosingTrace the stack-trace of the {@code throwable}'s parent
     * @param sb the output destination
     * @param throwableIndices mutable mapping from {@link Throwable}s to the index they were first encoded at
     * @param indentation the indentation for the {@code throwable}'s lines
     */
    private static void appendStackTrace(
            Throwable throwable,
            StackTraceElement[] throwableStackTrace,
            StackTraceElement[] enclosingTrace,
            StringBuilder sb,
            Map<Throwable, Integer> throwableIndices,
            Indentation indentation,
            StringSafetyValidator stringSafetyValidator,
            StackTraceElementRedactor stackTraceElementRedactor) {

        // The index is the number of throwables seen so far, so numbering is depth-first in visit
        // order. Example: the root is 0, its first suppressed is 1, and its cause comes after all
        // suppressed entries.
        int index = throwableIndices.size();
        // The map is keyed by reference, so two distinct but equal throwables get separate
        // indices; putIfAbsent returns the index already stored, if any.
        Integer currentIndex = throwableIndices.putIfAbsent(throwable, index);
        if (currentIndex != null) {
            // Example: a throwable whose cause points back to the root prints "{throwable0}" here
            // and does not recurse.
            sb.append("{throwable").append(currentIndex).append("}\n");
            return;
        }

        appendStackTraceCause(
                throwable,
                throwableStackTrace,
                enclosingTrace,
                index,
                indentation,
                sb,
                stringSafetyValidator,
                stackTraceElementRedactor);

        // Suppressed throwables are indented one level deeper, while the cause below keeps the
        // current indentation. Both are compared against this throwable's trace when collapsing
        // frames.
        for (Throwable suppressed : tryGetSuppressed(throwable)) {
            Indentation childIndentation = indentation.increment();
            sb.append(childIndentation).append("Suppressed: ");
            appendStackTrace(
                    suppressed,
                    suppressed.getStackTrace(),
                    throwableStackTrace,
                    sb,
                    throwableIndices,
                    childIndentation,
                    stringSafetyValidator,
                    stackTraceElementRedactor);
        }

        Throwable cause = throwable.getCause();
        if (cause != null) {
            sb.append(indentation).append("Caused by: ");
            appendStackTrace(
                    cause,
                    cause.getStackTrace(),
                    throwableStackTrace,
                    sb,
                    throwableIndices,
                    indentation,
                    stringSafetyValidator,
                    stackTraceElementRedactor);
        }
    }

    /**
     * Append the "local" portion of the throwable's stack-trace to {@code output}.
     */
    private static void appendStackTraceCause(
            Throwable throwable,
            StackTraceElement[] throwableStackTrace,
            StackTraceElement[] enclosingTrace,
            int causeDepth,
            Indentation indentation,
            StringBuilder output,
            StringSafetyValidator stringSafetyValidator,
            StackTraceElementRedactor stackTraceElementRedactor) {
        // A SafeLoggable's log message takes precedence over getMessage and skips the safety
        // validator.
        SafeLoggable safeLoggable = tryGetSafeLoggable(throwable);

        // The colon is written even when no message follows.
        output.append(throwable.getClass().getName()).append(':');

        if (safeLoggable != null) {
            output.append(' ').append(tryGetLogMessage(safeLoggable));
        } else {
            String throwableMessage = tryGetMessage(throwable);
            if (!Strings.isNullOrEmpty(throwableMessage)) {
                // A message that fails validation and is not an exempt NullPointerException is
                // replaced by a placeholder carrying this throwable's index, e.g. "
                // {throwable2_message}".
                if (!stringSafetyValidator.isSafeToLog(throwableMessage)
                        && !isSafeNullPointerException(stackTraceElementRedactor, throwable, throwableMessage)) {
                    output.append(" {throwable").append(causeDepth).append("_message}");
                } else {
                    output.append(' ').append(throwableMessage);
                }
            }
        }
        output.append('\n');

        if (throwableStackTrace != null) {
            // Example: a 10-frame trace sharing its last 7 frames with the enclosing trace prints
            // frames 0 to 2, then "\t... 7 more".
            int commonStackFrames = getCommonStackFrames(throwableStackTrace, enclosingTrace);
            for (int i = 0; i < throwableStackTrace.length - commonStackFrames; i++) {
                ServiceLogs.appendStackTraceElement(
                        throwableStackTrace[i], output, indentation, stackTraceElementRedactor);
            }
            if (commonStackFrames > 0) {
                output.append(indentation)
                        .append("\t... ")
                        .append(commonStackFrames)
                        .append(" more\n");
            }
        }
    }

    /**
     * Returns the suppressed exceptions of {@code throwable}, or an empty array if it is null, has none,
     * or {@code getSuppressed()} returns null or throws.
     */
    private static Throwable[] tryGetSuppressed(@Nullable Throwable throwable) {
        try {
            if (throwable != null) {
                Throwable[] suppressed = throwable.getSuppressed();
                // The empty fallback lets the caller's for-each loop run zero times instead of
                // failing.
                return suppressed != null ? suppressed : new Throwable[0];
            } else {
                return new Throwable[0];
            }
        } catch (Throwable t) {
            // Catching Throwable covers a getSuppressed override that throws, so encoding
            // continues.
            return new Throwable[0];
        }
    }

    @SuppressWarnings("DangerousThrowableMethods")
    @Unsafe
    @Nullable
    private static SafeLoggable tryGetSafeLoggable(Throwable throwable) {
        return throwable instanceof SafeLoggable ? (SafeLoggable) throwable : null;
    }

    private static String tryGetLogMessage(@Nullable SafeLoggable safeLoggable) {
        if (safeLoggable != null) {
            try {
                String logMessage = safeLoggable.getLogMessage();
                // A null log message becomes an empty string, leaving a trailing space after the
                // colon.
                return logMessage == null ? "" : logMessage;
            } catch (Throwable t) {
                // A failing getLogMessage is written as this marker instead of aborting the
                // encoding.
                return "[FAILED getLogMessage()]";
            }
        }
        return "";
    }

    /**
     * Return the {@code throwable}'s message, or {@code null} if the throwable or its message is {@code null} or
     * empty, or a placeholder if reading the message fails.
     */
    @SuppressWarnings("DangerousThrowableMethods")
    @Unsafe
    @Nullable
    private static String tryGetMessage(@Nullable Throwable throwable) {
        if (throwable != null) {
            try {
                String message = throwable.getMessage();
                return Strings.isNullOrEmpty(message) ? null : message;
            } catch (Throwable t) {
                // A failing getMessage yields this marker text instead of aborting the encoding.
                return "[FAILED getMessage()]";
            }
        }
        return null;
    }

    /**
     * Determines whether an exception is effectively safe to log.
     */
    private static boolean isSafeNullPointerException(
            StackTraceElementRedactor redactor, Throwable throwable, String throwableMessage) {
        // If the stack-trace is to be redacted, we can't risk including information from stack-trace elements.
        return redactor == StackTraceElementRedactor.REDACT_NOTHING
                && NullPointerException.class.equals(throwable.getClass())
                && (ExpandedNullPointerExceptions.getExtendedMessage((NullPointerException) throwable) != null);
    }

    /**
     * Return the number of values of the tails of the stack traces of {@code currentTrace} and {@code enclosingTrace} that
     * are common.
     */
    private static int getCommonStackFrames(StackTraceElement[] currentTrace, StackTraceElement[] enclosingTrace) {
        // A null array on either side means no frames are shared.
        if (currentTrace != null && enclosingTrace != null) {
            int currentTraceIndex = currentTrace.length - 1;
            int enclosingTraceIndex = enclosingTrace.length - 1;
            // Compares from the last frame backwards while both traces still match. Example:
            // current [a, b, x, y] against enclosing [c, x, y] matches y and x, stops at b versus
            // c with currentTraceIndex 1, and returns 4 - 1 - 1 = 2.
            while (currentTraceIndex >= 0
                    && enclosingTraceIndex >= 0
                    && currentTrace[currentTraceIndex].equals(enclosingTrace[enclosingTraceIndex])) {
                currentTraceIndex--;
                enclosingTraceIndex--;
            }
            // If the whole current trace matches, the index ends at -1 and the full length is
            // returned, so no frames print and only the "... N more" line is written.
            return currentTrace.length - 1 - currentTraceIndex;
        }
        return 0;
    }

    private ServiceLogStackTraceEncodingUtils() {}
}

/*
 * Fills a ServiceLogV1 builder's parameters and formats stack traces for SLS service logs. Named
 * Args go to params or unsafeParams according to their own safety flag. Positional values of
 * unknown safety always go to unsafeParams, keyed by index, after being reduced to a plain number,
 * boolean or string. Credential types and DoNotLog classes become a redaction marker, and a
 * failing toString becomes a fixed placeholder. The class also holds the handled MDC key names and
 * ArgWithPrefix, which renames an Arg without changing its safety.
 */
package com.palantir.sls.logging;

import com.google.common.collect.ImmutableSet;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.logsafe.Arg;
import com.palantir.logsafe.DoNotLog;
import com.palantir.sls.logging.redaction.StackTraceElementRedactor;
import com.palantir.sls.spec.logging.ServiceLogV1;
import com.palantir.tokens.auth.AuthHeader;
import com.palantir.tokens.auth.BearerToken;

import java.math.BigInteger;

import javax.annotation.Nullable;

import org.slf4j.helpers.Reporter;

public final class ServiceLogs {

    public static final String TYPE_V1 = "service.1";

    // MDC keys can be overridden through system properties
    public static final String MDC_USER_ID = System.getProperty("sls.mdc.user.id", "userId");
    public static final String MDC_SESSION_ID = System.getProperty("sls.mdc.session.id", "sessionId");
    public static final String MDC_TOKEN_ID = System.getProperty("sls.mdc.token.id", "tokenId");
    public static final String MDC_ORGANIZATION_ID = System.getProperty("sls.mdc.organization.id", "organizationId");
    public static final String MDC_TRACE_ID = System.getProperty("sls.mdc.trace.id", "traceId");

    public static final String SAFE_MDC_PREFIX = "com.palantir.logsafe.SafeArg~";

    public static final String FAILED_TO_STRING_DEFAULT = "[FAILED toString()]";
    public static final String REDACTED_MESSAGE = "{}";
    /**
     * The key names are read from system properties once, when the class initializes, so changing
     * a property later has no effect here. If two properties resolve to the same name, the set
     * holds it once.
     */
    private static final ImmutableSet<String> HANDLED_MDC_KEYS =
            ImmutableSet.of(MDC_USER_ID, MDC_SESSION_ID, MDC_TOKEN_ID, MDC_ORGANIZATION_ID, MDC_TRACE_ID);

    /**
     * Returns whether the given key is one of the MDC keys handled by SLS logging.
     */
    public static boolean isHandledMdcKey(String mdcKey) {
        return HANDLED_MDC_KEYS.contains(mdcKey);
    }

    /**
     * The Arg decides its own destination. A safe arg lands in params and any other arg in
     * unsafeParams, both under the arg's own name.
     */
    public static void addArgToParams(ServiceLogV1.Builder slsLog, Arg<?> arg) {
        if (arg.isSafeForLogging()) {
            slsLog.params(arg.getName(), arg.getValue());
        } else {
            slsLog.unsafeParams(arg.getName(), arg.getValue());
        }
    }

    /**
     * The key is the decimal form of the position, so index 2 gives "2". Nothing is known about
     * the value's safety, so it always goes to unsafeParams.
     */
    public static void addUnknownObjectToParams(ServiceLogV1.Builder slsLog, int i, @Nullable Object value) {
        slsLog.unsafeParams(Integer.toString(i), safeObjValue(value));
    }

    /**
     * @deprecated Use the overload taking a {@link StackTraceElementRedactor}.
     */
    @Deprecated
    public static void appendStackTraceElement(StackTraceElement stackTraceElement, StringBuilder output,
                                               Indentation indentation) {
        // Passes REDACT_NOTHING, so every element is printed in full.
        appendStackTraceElement(stackTraceElement, output, indentation, StackTraceElementRedactor.REDACT_NOTHING);
    }

    /**
     * Appends the stack trace element, or REDACTED in its place when the redactor matches it.
     */
    public static void appendStackTraceElement(StackTraceElement stackTraceElement, StringBuilder output,
                                               Indentation indentation, StackTraceElementRedactor redactor) {
        // A null element writes nothing, not even the newline. Otherwise the line reads as the
        // indentation's text, a tab, "at ", then either the element or REDACTED, and a newline.
        if (stackTraceElement != null) {
            output.append(indentation).append("\tat ");
            if (redactor.test(stackTraceElement)) {
                output.append("REDACTED");
            } else {
                output.append(stackTraceElement);
            }
            output.append('\n');
        }
    }

    private static @Nullable Object safeObjValue(@Nullable Object obj) {
        // Null, SafeLong, BigInteger, Integer, Long, Boolean, Double and Float are kept as objects
        // so they stay typed in the params. Every other type is turned into a string, including
        // String, Short and Character.
        if (obj == null
                || obj instanceof SafeLong
                || obj instanceof BigInteger
                || obj instanceof Integer
                || obj instanceof Long
                || obj instanceof Boolean
                || obj instanceof Double
                || obj instanceof Float) {
            return obj;
        } else {
            return safeObjToString(obj);
        }
    }

    private static @Nullable String safeObjToString(@Nullable Object obj) {
        // These checks run before toString, so a token, an auth header or a DoNotLog-annotated
        // class never has its toString called at all.
        if (obj instanceof BearerToken || obj instanceof AuthHeader
                || (obj != null && obj.getClass().isAnnotationPresent(DoNotLog.class))) {
            return "===REDACTED===";
        }

        // Catches Throwable, Errors included, so a broken toString cannot abort building the log.
        // The failure is reported through slf4j's Reporter and the value becomes
        // FAILED_TO_STRING_DEFAULT.
        try {
            return (obj == null) ? null : obj.toString();
        } catch (Throwable t) {
            Reporter.error("SLS-Logging: Failed toString() invocation on an object of type [" + obj.getClass().getName()
                    + "]", t);
            return FAILED_TO_STRING_DEFAULT;
        }
    }

    private ServiceLogs() {}

    // Adds a prefix to Arg.getName()
    public static final class ArgWithPrefix extends Arg<Object> {

        private final Arg<?> delegate;

        public ArgWithPrefix(Arg<?> delegate, String prefix) {
            // The name is fixed at construction. For example, the prefix "cause." with the name
            // "id" gives "cause.id". The value is read from the delegate once, here.
            super(prefix + delegate.getName(), delegate.getValue());
            this.delegate = delegate;
        }

        @Override
        public boolean isSafeForLogging() {
            // Delegating safety means a prefixed arg goes to the same params map as the original
            // arg would.
            return delegate.isSafeForLogging();
        }
    }

}

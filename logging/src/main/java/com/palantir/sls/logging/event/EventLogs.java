/*
 * Builds EventLogV2 records stamped with type event.2, the current UTC time and the event name. It
 * then fills the user, session, token, organization and trace identifiers from the calling
 * thread's SLF4J MDC. Each argument is routed by its safety flag: safe ones go to values, the rest
 * to unsafeParams. A request id from the MDC is copied into values only when no safe argument
 * already supplied one.
 */
package com.palantir.sls.logging.event;

import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.logsafe.Arg;
import com.palantir.sls.logging.ServiceLogs;
import com.palantir.sls.spec.logging.EventLogV2;
import com.palantir.sls.spec.logging.OrganizationId;
import com.palantir.sls.spec.logging.SessionId;
import com.palantir.sls.spec.logging.TokenId;
import com.palantir.sls.spec.logging.TraceId;
import com.palantir.sls.spec.logging.UserId;
import com.palantir.tritium.time.UtcTimestamp;

import java.util.Optional;
import java.util.function.Function;

import org.slf4j.MDC;

/** Helper to create {@link EventLogV2} instances. */
public final class EventLogs {

    public static final String TYPE_V2 = "event.2";

    /**
     * Creates an event log with the given name and parameters, also adding any request context present in the
     * {@link MDC}.
     */
    @CheckReturnValue
    public static EventLogV2 v2(String eventName, Arg<?>... args) {
        EventLogV2.Builder builder = EventLogV2.builder()
                .type(TYPE_V2)
                .time(UtcTimestamp.now())
                .eventName(eventName);

        // A key missing from the MDC gives Optional.empty, so the transformer is never called with
        // null and the field receives an empty Optional.
        builder.uid(getFromMdc(ServiceLogs.MDC_USER_ID, UserId::of));
        builder.sid(getFromMdc(ServiceLogs.MDC_SESSION_ID, SessionId::of));
        builder.tokenId(getFromMdc(ServiceLogs.MDC_TOKEN_ID, TokenId::of));
        builder.orgId(getFromMdc(ServiceLogs.MDC_ORGANIZATION_ID, OrganizationId::of));
        builder.traceId(getFromMdc(ServiceLogs.MDC_TRACE_ID, TraceId::of));

        // Only a safe argument named _requestId sets this; an unsafe argument with that name lands
        // in unsafeParams and does not stop the MDC value from also being added to values.
        boolean includesRequestIdArg = false;
        for (Arg<?> arg : args) {
            if (arg.isSafeForLogging()) {
                String name = arg.getName();
                includesRequestIdArg |= "_requestId".equals(name);
                builder.values(name, arg.getValue());
            } else {
                builder.unsafeParams(arg.getName(), arg.getValue());
            }
        }
        // For example, with SafeArg _requestId=a and MDC _requestId=b, values holds a and b is
        // ignored; with no such argument, values holds b.
        if (!includesRequestIdArg) {
            String maybeRequestId = MDC.get("_requestId");
            if (maybeRequestId != null) {
                builder.values("_requestId", maybeRequestId);
            }
        }
        return builder.build();
    }

    private EventLogs() {}

    private static <T> Optional<T> getFromMdc(String key, Function<String, T> transformer) {
        return getFromMdc(key).map(transformer);
    }

    private static Optional<String> getFromMdc(String key) {
        return Optional.ofNullable(MDC.get(key));
    }
}

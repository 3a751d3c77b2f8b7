/*
 * Builds TraceLogV1 records from tracing spans in a Zipkin-compatible layout. The time comes from
 * the caller's supplier. Span ids, the operation and the metadata are copied over, and the
 * duration is converted from nanoseconds to microseconds, rounded up. The endpoint carries the
 * service name and the host address as IPv4 or IPv6. The annotations depend on the span type.
 */
package com.palantir.sls.logging;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.errorprone.annotations.CheckReturnValue;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeRuntimeException;
import com.palantir.sls.spec.logging.Annotation;
import com.palantir.sls.spec.logging.Endpoint;
import com.palantir.sls.spec.logging.TraceLogV1;
import com.palantir.tracing.api.Span;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class TraceLogs {

    public static final String TYPE_V1 = "trace.1";

    /**
     * Memoized for five seconds, so all spans in that window share one lookup. A changed host
     * address appears after at most five seconds.
     */
    private static final Supplier<InetAddress> IP_SUPPLIER = Suppliers.memoizeWithExpiration(
            InetAddressSupplier.INSTANCE::get, 5, TimeUnit.SECONDS);

    @CheckReturnValue
    public static TraceLogV1 traceV1(String serviceName, Span span,
                                     java.util.function.Supplier<OffsetDateTime> dateTimeSupplier) {
        return TraceLogV1.builder()
                .type(TYPE_V1)
                .time(dateTimeSupplier.get())
                .span(toZipkinCompatSpan(serviceName, span))
                .build();
    }

    private static com.palantir.sls.spec.logging.Span toZipkinCompatSpan(String serviceName, Span span) {
        InetAddress ip = IP_SUPPLIER.get();

        Endpoint.Builder endpoint = Endpoint.builder().serviceName(serviceName);
        // An address that is neither IPv4 nor IPv6, null included, leaves the endpoint with only
        // the service name.
        if (ip instanceof Inet4Address) {
            endpoint.ipv4(ip.getHostAddress());
        } else if (ip instanceof Inet6Address) {
            endpoint.ipv6(ip.getHostAddress());
        }

        // The timestamp is the start in microseconds. The duration is at least 1 because of
        // nanoToMicro.
        return com.palantir.sls.spec.logging.Span.builder()
                .traceId(span.getTraceId())
                .id(span.getSpanId())
                .name(span.getOperation())
                .timestamp(SafeLong.of(span.getStartTimeMicroSeconds()))
                .duration(SafeLong.of(nanoToMicro(span.getDurationNanoSeconds())))
                .parentId(span.getParentSpanId())
                .annotations(spanTypeToZipkinAnnotations(span, endpoint.build()))
                .tags(span.getMetadata())
                .build();
    }

    private static List<Annotation> spanTypeToZipkinAnnotations(Span span, Endpoint endpoint) {
        // For example, a CLIENT_OUTGOING span starting at 1_000_000 microseconds and lasting 2500
        // nanoseconds gets "cs" at 1_000_000 and "cr" at 1_000_003.
        switch (span.type()) {
            case CLIENT_OUTGOING:
                return List.of(
                        Annotation.of(SafeLong.of(span.getStartTimeMicroSeconds()), "cs", endpoint),
                        Annotation.of(SafeLong.of(
                                span.getStartTimeMicroSeconds() + nanoToMicro(span.getDurationNanoSeconds())), "cr",
                                endpoint));
            case SERVER_INCOMING:
                return List.of(
                        Annotation.of(SafeLong.of(span.getStartTimeMicroSeconds()), "sr", endpoint),
                        Annotation.of(SafeLong.of(
                                span.getStartTimeMicroSeconds() + nanoToMicro(span.getDurationNanoSeconds())), "ss",
                                endpoint));
            // A local span has no peer, so it gets a single "lc" annotation at its start.
            case LOCAL:
                return List.of(
                        Annotation.of(SafeLong.of(span.getStartTimeMicroSeconds()), "lc", endpoint));
        }

        // Reached only for a span type matched by none of the cases above.
        throw new SafeRuntimeException("Unhandled SpanType", SafeArg.of("type", span.type()));
    }

    /** Converts nanoseconds to microseconds; the result is always at least one. */
    @VisibleForTesting
    static long nanoToMicro(long nano) {
        // Rounds up to whole microseconds. For example, 0 gives 1, 999 gives 1, 1000 gives 1 and
        // 2500 gives 3.
        return Math.max(1, (nano + 999) / 1_000);
    }

    private TraceLogs() {}
}

/*
 * Turns exceptions thrown by the status endpoints into HTTP responses. A not-healthy exception
 * writes the health status with either 200 or a state-specific code, depending on the User-Agent
 * header. A not-ready exception writes the readiness results with 503. Any other exception falls
 * through to the default Conjure error handling. Both serializers are built once in the
 * constructor and reused for every request.
 */
package com.palantir.sls.status.http;

import com.palantir.conjure.java.undertow.lib.BodySerDe;
import com.palantir.conjure.java.undertow.lib.ExceptionHandler;
import com.palantir.conjure.java.undertow.lib.Serializer;
import com.palantir.conjure.java.undertow.lib.TypeMarker;
import com.palantir.conjure.java.undertow.runtime.ConjureExceptions;
import com.palantir.conjure.java.undertow.runtime.ConjureUndertowRuntime;
import com.palantir.conjure.java.undertow.runtime.Encodings;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;
import com.palantir.sls.spec.health.HealthStatus;
import com.palantir.sls.status.ReadinessCheckMetadata;
import com.palantir.sls.status.ReadinessCheckType;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HttpString;
import io.undertow.util.StatusCodes;

import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class StatusExceptionHandler implements ExceptionHandler {

    private static final SafeLogger log = SafeLoggerFactory.get(StatusExceptionHandler.class);

    private static final HttpString USER_AGENT = HttpString.tryFromString("User-Agent");
    /**
     * asPredicate uses find, so a match may occur anywhere in a header value and in any case. For
     * example, "Deployd/1.35.6 (linux)" matches, and so does "deployctl/1.35.60" because the
     * pattern has no end anchor.
     */
    private static final Predicate<String> LTS_USER_AGENT = Pattern.compile(
                    "(deployd|deployctl)/1\\.35\\.6", Pattern.CASE_INSENSITIVE)
            .asPredicate();

    private final Serializer<Map<ReadinessCheckType, ReadinessCheckMetadata>> notReadySerializer;
    private final Serializer<HealthStatus> notHealthySerializer;

    /**
     * Builds a separate JSON-only runtime just to obtain a BodySerDe. Each anonymous TypeMarker
     * subclass captures the full generic type from its field, so the serializer knows the map's
     * key and value types.
     */
    StatusExceptionHandler() {
        BodySerDe bodySerDe = ConjureUndertowRuntime.builder()
                .encodings(Encodings.json())
                .build()
                .bodySerDe();
        this.notReadySerializer = bodySerDe.serializer(new TypeMarker<>() {});
        this.notHealthySerializer = bodySerDe.serializer(new TypeMarker<>() {});
    }

    @Override
    public void handle(HttpServerExchange exchange, Throwable throwable) {
        if (throwable instanceof NotHealthyException notHealthyException) {
            // Only the matching deployd/deployctl user agents receive the state-specific status code;
            // all other clients get 200 with the health status in the body.
            if (exchange.getRequestHeaders().contains(USER_AGENT)
                    && exchange.getRequestHeaders().get(USER_AGENT).stream().anyMatch(LTS_USER_AGENT)) {
                exchange.setStatusCode(HealthStates.statusCode(notHealthyException.getState()));
            } else {
                exchange.setStatusCode(StatusCodes.OK);
            }
            // The status code is already set before serializing. A failed write is logged at info
            // and swallowed, so handle itself never throws.
            try {
                notHealthySerializer.serialize(notHealthyException.getStatus(), exchange);
            } catch (Throwable t) {
                log.info("Failed to write not-healthy response", t);
            }
        } else if (throwable instanceof NotReadyException notReadyException) {
            // Readiness failures always get 503, whatever the User-Agent.
            exchange.setStatusCode(StatusCodes.SERVICE_UNAVAILABLE);
            try {
                notReadySerializer.serialize(notReadyException.getResults(), exchange);
            } catch (Throwable t) {
                log.info("Failed to write not-ready response", t);
            }
        } else {
            ConjureExceptions.INSTANCE.handle(exchange, throwable);
        }
    }
}

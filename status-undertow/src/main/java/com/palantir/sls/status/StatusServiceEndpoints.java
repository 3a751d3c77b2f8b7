/*
 * Exposes an UndertowStatusService as three GET endpoints, /liveness, /readiness and /health, all
 * under the service name StatusService. The endpoints method builds one handler object per route,
 * each wrapping the same delegate and the runtime passed in. Each handler is both the Endpoint
 * description and its own HttpHandler, and it builds its response serializer once, when it is
 * constructed, from the runtime's body serde. On a request, a handler calls the matching delegate
 * method and serializes the returned value straight into the exchange. Only the health route reads
 * request input, the Authorization header.
 */
package com.palantir.sls.status;

import com.google.common.collect.ImmutableList;
import com.palantir.conjure.java.undertow.lib.Endpoint;
import com.palantir.conjure.java.undertow.lib.Serializer;
import com.palantir.conjure.java.undertow.lib.TypeMarker;
import com.palantir.conjure.java.undertow.lib.UndertowRuntime;
import com.palantir.conjure.java.undertow.lib.UndertowService;
import com.palantir.sls.spec.health.HealthStatus;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class StatusServiceEndpoints implements UndertowService {
    private final UndertowStatusService delegate;

    private StatusServiceEndpoints(UndertowStatusService delegate) {
        this.delegate = delegate;
    }

    /**
     * This factory is the only way to get an instance, since the constructor is private, and the
     * result is typed as the UndertowService interface.
     */
    public static UndertowService of(UndertowStatusService delegate) {
        return new StatusServiceEndpoints(delegate);
    }

    @Override
    public List<Endpoint> endpoints(UndertowRuntime runtime) {
        // Each call makes three new endpoint objects, so each call also builds fresh serializers
        // against the runtime given here; the returned list cannot be changed.
        return ImmutableList.of(
                new LivenessEndpoint(runtime, delegate),
                new ReadinessEndpoint(runtime, delegate),
                new HealthEndpoint(runtime, delegate));
    }

    private static final class LivenessEndpoint implements HttpHandler, Endpoint {
        private final UndertowRuntime runtime;
        private final UndertowStatusService delegate;
        private final Serializer<String> serializer;

        LivenessEndpoint(UndertowRuntime runtime, UndertowStatusService delegate) {
            this.runtime = runtime;
            this.delegate = delegate;
            // The serializer is built once per endpoint, with the endpoint itself passed along,
            // and is then reused for every request to this route.
            serializer = runtime.bodySerDe().serializer(new TypeMarker<String>() {}, this);
        }

        @Override
        public void handleRequest(HttpServerExchange exchange) throws IOException {
            // Nothing is read from the request, and any exception the delegate throws leaves
            // handleRequest uncaught before anything is serialized.
            String result = delegate.liveness();
            serializer.serialize(result, exchange);
        }

        @Override
        public HttpString method() {
            return Methods.GET;
        }

        @Override
        public String template() {
            return "/liveness";
        }

        @Override
        public String serviceName() {
            return "StatusService";
        }

        @Override
        public String name() {
            return "liveness";
        }

        @Override
        public HttpHandler handler() {
            // Returning this lets one object serve as both the route description and the handler
            // that runs it.
            return this;
        }
    }

    private static final class ReadinessEndpoint implements HttpHandler, Endpoint {
        private final UndertowRuntime runtime;
        private final UndertowStatusService delegate;
        private final Serializer<Map<ReadinessCheckType, ReadinessCheckMetadata>> serializer;

        ReadinessEndpoint(UndertowRuntime runtime, UndertowStatusService delegate) {
            this.runtime = runtime;
            this.delegate = delegate;
            // The anonymous TypeMarker subclass keeps the full generic map type, key and value,
            // for the serializer lookup.
            serializer = runtime.bodySerDe().serializer(new TypeMarker<Map<ReadinessCheckType, ReadinessCheckMetadata>>() {}, this);
        }

        @Override
        public void handleRequest(HttpServerExchange exchange) throws IOException {
            Map<ReadinessCheckType, ReadinessCheckMetadata> result = delegate.readiness();
            serializer.serialize(result, exchange);
        }

        @Override
        public HttpString method() {
            return Methods.GET;
        }

        @Override
        public String template() {
            return "/readiness";
        }

        @Override
        public String serviceName() {
            return "StatusService";
        }

        @Override
        public String name() {
            return "readiness";
        }

        @Override
        public HttpHandler handler() {
            return this;
        }
    }

    private static final class HealthEndpoint implements HttpHandler, Endpoint {
        private final UndertowRuntime runtime;
        private final UndertowStatusService delegate;
        private final Serializer<HealthStatus> serializer;

        HealthEndpoint(UndertowRuntime runtime, UndertowStatusService delegate) {
            this.runtime = runtime;
            this.delegate = delegate;
            serializer = runtime.bodySerDe().serializer(new TypeMarker<HealthStatus>() {}, this);
        }

        @Override
        public void handleRequest(HttpServerExchange exchange) throws IOException {
            HeaderMap headerParams = exchange.getRequestHeaders();
            // The Authorization header values are turned into one string by the plain serde and
            // then wrapped by HealthCheckAuthHeader.valueOf; a failure in either step stops the
            // request before the delegate runs.
            HealthCheckAuthHeader authHeader = HealthCheckAuthHeader.valueOf(runtime.plainSerDe().deserializeString(headerParams.get("Authorization")));
            // The parsed header goes to the delegate with the health call, and whatever
            // HealthStatus it returns becomes the response body.
            HealthStatus result = delegate.health(authHeader);
            serializer.serialize(result, exchange);
        }

        @Override
        public HttpString method() {
            return Methods.GET;
        }

        @Override
        public String template() {
            return "/health";
        }

        @Override
        public String serviceName() {
            return "StatusService";
        }

        @Override
        public String name() {
            return "health";
        }

        @Override
        public HttpHandler handler() {
            return this;
        }
    }
}

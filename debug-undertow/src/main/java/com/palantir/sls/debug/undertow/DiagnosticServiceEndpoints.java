/*
 * Binds DiagnosticService by hand to Conjure's Undertow runtime as a single GET endpoint at
 * /diagnostic/{diagnosticType}. Each call to endpoints builds one DiagnosticEndpoint for the given
 * runtime, which creates its path-parameter deserializer and its serializer once, up front. Each
 * request then reads the auth header and the type, records the type as a safe request argument,
 * calls the service and writes the result through the serializer. The endpoint object also
 * supplies its own routing metadata and acts as its own handler.
 */
package com.palantir.sls.debug.undertow;

import com.google.common.collect.ImmutableList;
import com.palantir.conjure.java.undertow.annotations.ParamDecoders;
import com.palantir.conjure.java.undertow.annotations.PathParamDeserializer;
import com.palantir.conjure.java.undertow.lib.Deserializer;
import com.palantir.conjure.java.undertow.lib.Endpoint;
import com.palantir.conjure.java.undertow.lib.RequestContext;
import com.palantir.conjure.java.undertow.lib.ReturnValueWriter;
import com.palantir.conjure.java.undertow.lib.Serializer;
import com.palantir.conjure.java.undertow.lib.TypeMarker;
import com.palantir.conjure.java.undertow.lib.UndertowRuntime;
import com.palantir.conjure.java.undertow.lib.UndertowService;
import com.palantir.logsafe.SafeArg;
import com.palantir.sls.debug.api.Diagnostic;
import com.palantir.sls.debug.api.DiagnosticType;
import com.palantir.tokens.auth.AuthHeader;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;

import java.io.IOException;
import java.util.List;

/** Undertow endpoints for DiagnosticService. */
final class DiagnosticServiceEndpoints implements UndertowService {
    private final DiagnosticService delegate;

    private DiagnosticServiceEndpoints(DiagnosticService delegate) {
        this.delegate = delegate;
    }

    static UndertowService of(DiagnosticService delegate) {
        return new DiagnosticServiceEndpoints(delegate);
    }

    @Override
    public List<Endpoint> endpoints(UndertowRuntime runtime) {
        // A new endpoint is built for each runtime passed in, so the deserializer and serializer
        // are bound to that runtime.
        return ImmutableList.of(new DiagnosticEndpoint(runtime, delegate));
    }

    private static final class DiagnosticEndpoint implements HttpHandler, Endpoint, ReturnValueWriter<Diagnostic> {
        private final UndertowRuntime runtime;
        private final DiagnosticService delegate;
        private final Deserializer<DiagnosticType> diagnosticTypeDeserializer;
        private final Serializer<Diagnostic> diagnosticSerializer;

        DiagnosticEndpoint(UndertowRuntime runtime, DiagnosticService delegate) {
            this.runtime = runtime;
            this.delegate = delegate;
            // Decodes the raw path segment with the runtime's plain SerDe and converts it with
            // DiagnosticType::of.
            this.diagnosticTypeDeserializer = new PathParamDeserializer<>(
                    "diagnosticType",
                    ParamDecoders.complexParamDecoder(runtime.plainSerDe(), DiagnosticType::of));
            // Passes this endpoint to the factory; the resulting serializer is reused for every
            // request.
            this.diagnosticSerializer = DiagnosticService.DiagnosticSerializerFactory.INSTANCE.serializer(
                    new TypeMarker<Diagnostic>() {}, runtime, this);
        }

        @Override
        public void handleRequest(HttpServerExchange exchange) throws Exception {
            // The context is created first so the request argument added below is attached to this
            // exchange.
            RequestContext requestContext = runtime.contexts().createContext(exchange, this);

            // Only the header is read here; whether the token is valid is decided inside
            // DiagnosticService.diagnostic.
            AuthHeader secret = runtime.auth().header(exchange);
            DiagnosticType diagnosticType = diagnosticTypeDeserializer.deserialize(exchange);
            requestContext.requestArg(SafeArg.of("diagnosticType", diagnosticType));

            // The service call authenticates and resolves the diagnostic; the task itself runs
            // inside write, through the serializer.
            write(delegate.diagnostic(secret, diagnosticType), exchange);
        }

        @Override
        public void write(Diagnostic returnValue, HttpServerExchange exchange) throws IOException {
            diagnosticSerializer.serialize(returnValue, exchange);
        }

        @Override
        public HttpString method() {
            return Methods.GET;
        }

        @Override
        public String template() {
            // Same template as the @Handle annotation on DiagnosticService.diagnostic.
            return "/diagnostic/{diagnosticType}";
        }

        @Override
        public String serviceName() {
            return "DiagnosticService";
        }

        @Override
        public String name() {
            return "diagnostic";
        }

        @Override
        public HttpHandler handler() {
            // The endpoint serves its own requests, so handleRequest above is the handler.
            return this;
        }
    }
}

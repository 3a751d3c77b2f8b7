/*
 * Serves a diagnostic over HTTP GET. The handler method checks the bearer token against the shared
 * secret, looks the requested type up in the registry and returns the diagnostic without running
 * it. The serializer factory then runs the diagnostic's task straight into the response stream.
 * Before that it registers a commit listener, which sets the content type and a Safe-Loggable
 * header only when the status is 200. The headers are therefore settled when the response commits,
 * not when the endpoint returns.
 */
package com.palantir.sls.debug.undertow;

import com.palantir.conjure.java.api.errors.ErrorType;
import com.palantir.conjure.java.api.errors.ServiceException;
import com.palantir.conjure.java.undertow.annotations.Handle;
import com.palantir.conjure.java.undertow.annotations.HttpMethod;
import com.palantir.conjure.java.undertow.annotations.SerializerFactory;
import com.palantir.conjure.java.undertow.lib.Endpoint;
import com.palantir.conjure.java.undertow.lib.Serializer;
import com.palantir.conjure.java.undertow.lib.TypeMarker;
import com.palantir.conjure.java.undertow.lib.UndertowRuntime;
import com.palantir.logsafe.Safe;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;
import com.palantir.sls.debug.api.DebugSharedSecret;
import com.palantir.sls.debug.api.Diagnostic;
import com.palantir.sls.debug.api.DiagnosticRegistry;
import com.palantir.sls.debug.api.DiagnosticType;
import com.palantir.tokens.auth.AuthHeader;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.ResponseCommitListener;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

final class DiagnosticService {
    /**
     * Custom response header telling the caller whether the diagnostic output may be logged; it is
     * set only on 200 responses.
     */
    private static final HttpString SAFE_LOGGABLE = HttpString.tryFromString("Safe-Loggable");

    private static final ErrorType DIAGNOSTIC_NOT_FOUND =
            ErrorType.create(ErrorType.Code.NOT_FOUND, "Diagnostic:NotFound");
    private static final ErrorType DIAGNOSTIC_UNAUTHORIZED =
            ErrorType.create(ErrorType.Code.UNAUTHORIZED, "Diagnostic:Unauthorized");

    private static final SafeLogger log = SafeLoggerFactory.get(DiagnosticService.class);

    private final DiagnosticRegistry registry;
    /**
     * Called on every request, so a changed secret takes effect without rebuilding; an empty
     * Optional rejects every request.
     */
    private final Supplier<Optional<DebugSharedSecret>> debugSharedSecretSupplier;

    DiagnosticService(
            DiagnosticRegistry registry, Supplier<Optional<DebugSharedSecret>> debugSharedSecretSupplier) {
        this.registry = registry;
        this.debugSharedSecretSupplier = debugSharedSecretSupplier;
    }

    @Handle(method = HttpMethod.GET, path = "/diagnostic/{diagnosticType}", produces = DiagnosticSerializerFactory.class)
    Diagnostic diagnostic(AuthHeader secret, @Safe @Handle.PathParam DiagnosticType diagnosticType) {
        // Authentication runs before the registry lookup, so a caller without the secret gets 401
        // for known and unknown types alike and learns nothing about which types exist.
        this.authenticate(secret);
        Diagnostic diagnostic = registry.get(diagnosticType)
                .orElseThrow(
                        () -> new ServiceException(DIAGNOSTIC_NOT_FOUND, SafeArg.of("unknownDiagnostic", diagnosticType)));

        log.info("Executing diagnostic: {}", SafeArg.of("diagnostic", diagnosticType));

        // Only the Diagnostic is returned here; its task is executed later, by the serializer,
        // while the response body is written.
        return diagnostic;
    }

    private void authenticate(AuthHeader authHeader) {
        // The bearer token's text is wrapped so it can be compared with the expected secret using
        // Objects.equals.
        DebugSharedSecret requestToken = DebugSharedSecret.valueOf(authHeader.getBearerToken().getToken());
        // For example, if the supplier returns Optional.empty(), map is skipped and orElse(false)
        // makes the request unauthorized even when a token is sent.
        boolean isValid = debugSharedSecretSupplier.get()
                .map(expectedToken -> Objects.equals(expectedToken, requestToken))
                .orElse(false);
        if (!isValid) {
            throw new ServiceException(DIAGNOSTIC_UNAUTHORIZED);
        }
    }

    enum DiagnosticSerializerFactory implements SerializerFactory<Diagnostic> {
        INSTANCE;

        @Override
        public <T extends Diagnostic> Serializer<T> serializer(
                TypeMarker<T> type, UndertowRuntime runtime, Endpoint endpoint) {
            return (diagnostic, exchange) -> {
                // The listener must be added before record starts writing, because writing to the
                // output stream can commit the response, after which headers can no longer be
                // changed.
                exchange.addResponseCommitListener(new DiagnosticResponseCommitListener(diagnostic));
                diagnostic.diagnosticTask().record(exchange.getOutputStream());
            };
        }
    }

    private static final class DiagnosticResponseCommitListener implements ResponseCommitListener {
        private final Diagnostic diagnostic;

        DiagnosticResponseCommitListener(Diagnostic diagnostic) {
            this.diagnostic = diagnostic;
        }

        @Override
        public void beforeCommit(HttpServerExchange exchange) {
            // Only a 200 response gets the diagnostic's content type and loggability header; any
            // other status keeps the headers already set on the exchange.
            if (exchange.getStatusCode() == HttpURLConnection.HTTP_OK) {
                HeaderMap responseHeaders = exchange.getResponseHeaders();
                responseHeaders.put(Headers.CONTENT_TYPE, diagnostic.contentType());
                responseHeaders.put(
                        SAFE_LOGGABLE,
                        diagnostic.isSafeForLogging() ? "true" : "false");
            }
        }
    }
}

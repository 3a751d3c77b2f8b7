/*
 * Runs the debug handler behind a real Undertow server on a free loopback port and drives it with
 * the JDK HTTP client. It checks that registered diagnostics download, that bad or missing bearer
 * tokens and unknown types get the expected status codes, and that other paths reach the fallback.
 * Each test gets a fresh server and registry from the before-each step, and the server is stopped
 * after each test. The secret supplier reads an AtomicReference, so a test can clear the secret
 * while the server runs.
 */
package com.palantir.sls.debug.undertow;

import static org.assertj.core.api.Assertions.assertThat;

import com.palantir.sls.debug.DefaultDiagnosticRegistry;
import com.palantir.sls.debug.api.DebugSharedSecret;
import com.palantir.sls.debug.api.Diagnostic;
import com.palantir.sls.debug.api.DiagnosticType;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SlsDebugHandlerTest {
    private static final String SECRET = "0123456789abcdef";

    /**
     * Handed to the handler as secret::get, so a value set by the test thread after start is seen
     * by later requests; an empty Optional makes even the correct token fail with 401.
     */
    private final AtomicReference<Optional<DebugSharedSecret>> secret =
            new AtomicReference<>(Optional.of(DebugSharedSecret.valueOf(SECRET)));
    private final HttpClient client = HttpClient.newHttpClient();
    private Undertow server;
    private int port;

    /**
     * Builds a diagnostic whose task writes the given body as UTF-8 bytes; the safe flag decides
     * the Safe-Loggable header the handler sends back.
     */
    @SuppressWarnings("deprecation")
    private static Diagnostic diagnostic(String type, String contentType, boolean safe, String body) {
        return Diagnostic.builder()
                .diagnosticType(DiagnosticType.of(type))
                .contentType(contentType)
                .safeForLogging(safe)
                .diagnosticTask(output -> output.write(body.getBytes(StandardCharsets.UTF_8)))
                .build();
    }

    @BeforeEach
    void start() {
        DefaultDiagnosticRegistry registry = new DefaultDiagnosticRegistry();
        registry.register(diagnostic("threads.v1", "application/json", true, "{\"threads\":[]}"));
        registry.register(diagnostic("heap.v1", "text/plain", false, "heap"));
        // The fallback answers 418, a code no diagnostic path returns, so a 418 in a test shows
        // the request went through to the fallback.
        HttpHandler handler = SlsDebugHandler.builder()
                .debugSharedSecretSupplier(secret::get)
                .diagnosticRegistry(registry)
                .fallback(exchange -> exchange.setStatusCode(418))
                .build();
        // Port 0 lets the operating system pick a free port; the real port is read back from the
        // first listener after start, once it is bound.
        server = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(handler).build();
        server.start();
        port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Sends a GET to the path on the test server, adding an Authorization Bearer header only when
     * a token is given, and reads the body as a string.
     */
    private HttpResponse<String> get(String path, Optional<String> token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        token.ifPresent(value -> request.header("Authorization", "Bearer " + value));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesARegisteredDiagnosticToTheSecretsHolder() throws Exception {
        // Each registered diagnostic comes back with its own body and content type, and
        // Safe-Loggable mirrors its safeForLogging flag: true for threads.v1, false for heap.v1.
        HttpResponse<String> threads = get("/diagnostic/threads.v1", Optional.of(SECRET));
        assertThat(threads.statusCode()).isEqualTo(200);
        assertThat(threads.body()).isEqualTo("{\"threads\":[]}");
        assertThat(threads.headers().firstValue("Content-Type")).contains("application/json");
        assertThat(threads.headers().firstValue("Safe-Loggable")).contains("true");

        HttpResponse<String> heap = get("/diagnostic/heap.v1", Optional.of(SECRET));
        assertThat(heap.body()).isEqualTo("heap");
        assertThat(heap.headers().firstValue("Content-Type")).contains("text/plain");
        assertThat(heap.headers().firstValue("Safe-Loggable")).contains("false");
    }

    @Test
    void refusesWrongOrMissingSecretsAndAnswersUnknownTypesWithNotFound() throws Exception {
        // A well-formed sixteen-character token that does not match gets 401 with a
        // Diagnostic:Unauthorized error body.
        HttpResponse<String> wrong = get("/diagnostic/threads.v1", Optional.of("fedcba9876543210"));
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(wrong.body()).contains("\"errorName\":\"Diagnostic:Unauthorized\"");
        // The secret is checked before the type is looked up: an unknown type with the wrong token
        // still gets 401, not 404.
        assertThat(get("/diagnostic/unknown.v1", Optional.of("fedcba9876543210")).statusCode()).isEqualTo(401);
        assertThat(get("/diagnostic/threads.v1", Optional.empty()).statusCode()).isEqualTo(401);
        // A five-character token is shorter than the 16 bytes a secret needs, and the answer is
        // 400 rather than 401.
        assertThat(get("/diagnostic/threads.v1", Optional.of("short")).statusCode()).isEqualTo(400);

        // With the right token, an unregistered type gets 404 with a NOT_FOUND error code and a
        // Diagnostic:NotFound name.
        HttpResponse<String> unknown = get("/diagnostic/unknown.v1", Optional.of(SECRET));
        assertThat(unknown.statusCode()).isEqualTo(404);
        assertThat(unknown.body()).contains("\"errorCode\":\"NOT_FOUND\"", "\"errorName\":\"Diagnostic:NotFound\"");
        // Error responses carry no Safe-Loggable header.
        assertThat(unknown.headers().firstValue("Safe-Loggable")).isEmpty();

        secret.set(Optional.empty());
        assertThat(get("/diagnostic/threads.v1", Optional.of(SECRET)).statusCode()).isEqualTo(401);
    }

    @Test
    void otherPathsReachTheFallback() throws Exception {
        // Neither a path outside /diagnostic nor /diagnostic without a type segment is served;
        // both reach the fallback's 418.
        assertThat(get("/other", Optional.of(SECRET)).statusCode()).isEqualTo(418);
        assertThat(get("/diagnostic", Optional.of(SECRET)).statusCode()).isEqualTo(418);
    }
}

/*
 * Starts a real Undertow server on a free local port before each test, serving a SlsStatusHandler
 * built from one readiness registry with two checks and one health registry with one check, then
 * queries it with the JDK HttpClient. Two AtomicReferences are read by the check lambdas on every
 * request, so a test can change a result between calls without restarting. The tests cover
 * liveness, readiness success and failure codes, the shared-secret gate on /health, health-state
 * status codes that depend on the client's User-Agent, and the fallback for other paths.
 */
package com.palantir.sls.status.http;

import static org.assertj.core.api.Assertions.assertThat;

import com.palantir.sls.spec.health.HealthState;
import com.palantir.sls.status.HealthCheckSharedSecret;
import com.palantir.sls.status.health.DefaultHealthCheckRegistry;
import com.palantir.sls.status.health.HealthCheckResult;
import com.palantir.sls.status.readiness.DefaultReadinessCheckRegistry;
import com.palantir.sls.status.readiness.ReadinessCheckResult;
import com.palantir.sls.status.readiness.ReadinessChecks;
import io.undertow.Undertow;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SlsStatusHandlerTest {
    private static final String SECRET = "health-secret";

    /**
     * Read by the CACHE readiness check each time it runs, so set() changes the next /readiness
     * response.
     */
    private final AtomicReference<Boolean> ready = new AtomicReference<>(true);
    /**
     * Read by the CONFIG_RELOAD health check on every call, so tests switch states between
     * requests.
     */
    private final AtomicReference<HealthState> state = new AtomicReference<>(HealthState.HEALTHY);
    private final HttpClient client = HttpClient.newHttpClient();
    private Undertow server;
    private int port;

    @BeforeEach
    void start() {
        DefaultReadinessCheckRegistry readiness = new DefaultReadinessCheckRegistry();
        // A no-op action means this check always succeeds with message "connected". That keeps it
        // reported as successful even when CACHE fails.
        readiness.register("DATABASE", ReadinessChecks.simpleCheck(() -> {}, "connected"));
        readiness.register("CACHE", () -> ReadinessCheckResult.builder().successful(ready.get()).build());
        DefaultHealthCheckRegistry health = new DefaultHealthCheckRegistry(() -> Duration.ZERO);
        health.register("CONFIG_RELOAD", () -> HealthCheckResult.builder().state(state.get()).message("config").build());
        // Port 0 lets the operating system choose a free port, which is read back from the
        // listener once the server is started.
        server = Undertow.builder()
                .addHttpListener(0, "127.0.0.1")
                .setHandler(SlsStatusHandler.builder()
                        .readinessCheckRegistry(readiness)
                        .healthCheckRegistry(health)
                        .healthCheckSharedSecret(() -> HealthCheckSharedSecret.valueOf(SECRET))
                        .fallback(exchange -> exchange.setStatusCode(418))
                        .build())
                .build();
        server.start();
        port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * Headers are given as alternating name and value arguments and are passed to the builder only
     * when at least one pair is given.
     */
    private HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void livenessAndReadiness() throws Exception {
        HttpResponse<String> liveness = get("/liveness");
        assertThat(liveness.statusCode()).isEqualTo(200);
        // The body is a JSON string, so the quotes are part of the expected text.
        assertThat(liveness.body()).isEqualTo("\"alive\"");
        assertThat(liveness.headers().firstValue("Content-Type")).contains("application/json");

        HttpResponse<String> readiness = get("/readiness");
        assertThat(readiness.statusCode()).isEqualTo(200);
        // Results are keyed by check type, and each repeats its own type. CACHE, which has no
        // message, omits the field, while empty params are still written as {}.
        assertThat(readiness.body()).contains(
                "\"DATABASE\":{\"type\":\"DATABASE\",\"successful\":true,\"message\":\"connected\",\"params\":{}}",
                "\"CACHE\":{\"type\":\"CACHE\",\"successful\":true,\"params\":{}}");

        // One failing check turns the whole response into 503, while the other check's result is
        // still reported in the body.
        ready.set(false);
        HttpResponse<String> notReady = get("/readiness");
        assertThat(notReady.statusCode()).isEqualTo(503);
        assertThat(notReady.body()).contains("\"successful\":false", "\"message\":\"connected\"");
    }

    @Test
    void healthNeedsTheSecret() throws Exception {
        HttpResponse<String> health = get("/health", "Authorization", "Bearer " + SECRET);
        assertThat(health.statusCode()).isEqualTo(200);
        assertThat(health.body()).isEqualTo("{\"checks\":{\"CONFIG_RELOAD\":"
                + "{\"type\":\"CONFIG_RELOAD\",\"state\":\"HEALTHY\",\"message\":\"config\",\"params\":{}}}}");
        // The header is accepted both with the Bearer prefix and as the raw secret.
        assertThat(get("/health", "Authorization", SECRET).statusCode()).isEqualTo(200);

        HttpResponse<String> wrong = get("/health", "Authorization", "Bearer nope");
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(wrong.body()).contains("\"errorCode\":\"UNAUTHORIZED\"");
        // A wrong secret and a missing header both give 401, with an UNAUTHORIZED error body.
        assertThat(get("/health").statusCode()).isEqualTo(401);
    }

    @Test
    void unhealthyStatesGetTheirCodeOnlyForDeploymentClients() throws Exception {
        // With a WARNING state, a deployment-client User-Agent gets 521 while another agent still
        // gets 200. TERMINAL below maps to 523.
        state.set(HealthState.WARNING);
        HttpResponse<String> deployd = get("/health", "Authorization", SECRET, "User-Agent", "deployd/1.35.6 (linux)");
        assertThat(deployd.statusCode()).isEqualTo(521);
        assertThat(deployd.body()).contains("\"state\":\"WARNING\"");
        assertThat(get("/health", "Authorization", SECRET, "User-Agent", "curl/8").statusCode()).isEqualTo(200);

        state.set(HealthState.TERMINAL);
        assertThat(get("/health", "Authorization", SECRET, "User-Agent", "DEPLOYCTL/1.35.6").statusCode())
                .isEqualTo(523);
    }

    @Test
    void otherPathsReachTheFallback() throws Exception {
        assertThat(get("/status").statusCode()).isEqualTo(418);
    }
}

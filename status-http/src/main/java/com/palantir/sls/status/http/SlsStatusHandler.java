/*
 * Builds an Undertow HttpHandler that serves the status endpoints (liveness, readiness and health)
 * through Conjure, with JSON encoding and a custom exception handler. A Builder collects the
 * readiness registry, the health registry and a shared-secret supplier, plus an optional fallback
 * handler. build() wraps one CommonStatusResource in an anonymous UndertowStatusService that
 * forwards every call to it. Requests that match no status route go to the fallback.
 */
package com.palantir.sls.status.http;

import com.palantir.conjure.java.api.errors.ErrorType;
import com.palantir.conjure.java.api.errors.ServiceException;
import com.palantir.conjure.java.undertow.runtime.ConjureHandler;
import com.palantir.conjure.java.undertow.runtime.ConjureUndertowRuntime;
import com.palantir.conjure.java.undertow.runtime.Encodings;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.sls.spec.health.HealthStatus;
import com.palantir.sls.status.HealthCheckAuthHeader;
import com.palantir.sls.status.HealthCheckSharedSecret;
import com.palantir.sls.status.ReadinessCheckMetadata;
import com.palantir.sls.status.ReadinessCheckType;
import com.palantir.sls.status.StatusServiceEndpoints;
import com.palantir.sls.status.UndertowStatusService;
import com.palantir.sls.status.health.HealthCheckRegistry;
import com.palantir.sls.status.readiness.ReadinessCheckRegistry;

import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.ResponseCodeHandler;

import java.util.Map;
import java.util.function.Supplier;

public final class SlsStatusHandler {
    private SlsStatusHandler() {}

    /**
     * Creates a new UNAUTHORIZED ServiceException on each call, so every thrown instance has its
     * own stack trace. The reason is passed as a SafeArg so it can be logged. The supplier is
     * handed to the resource rather than thrown here.
     */
    private static final Supplier<RuntimeException> NOT_AUTHORIZED = () -> new ServiceException(
            ErrorType.UNAUTHORIZED,
            SafeArg.of("reason", "Provided shared secret did not match expected shared secret"));

    /**
     * Adapts one CommonStatusResource to the generated UndertowStatusService interface. Each
     * method forwards its call and argument unchanged, so both results and thrown exceptions come
     * from the resource.
     */
    private static UndertowStatusService statusService(
            ReadinessCheckRegistry readinessCheckRegistry,
            HealthCheckRegistry healthCheckRegistry,
            Supplier<HealthCheckSharedSecret> expectedSharedSecretSupplier) {
        // One resource is created per statusService call and captured by the anonymous service
        // below. That means every endpoint of one built handler shares the same registries and
        // secret supplier.
        CommonStatusResource resource = new CommonStatusResource(
                readinessCheckRegistry, healthCheckRegistry, expectedSharedSecretSupplier, NOT_AUTHORIZED);
        return new UndertowStatusService() {
            @Override
            public String liveness() {
                return resource.liveness();
            }

            @Override
            public Map<ReadinessCheckType, ReadinessCheckMetadata> readiness() {
                return resource.readiness();
            }

            @Override
            public HealthStatus health(HealthCheckAuthHeader authHeader) {
                return resource.health(authHeader);
            }
        };
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The required fields stay null until their setters run. The fallback defaults to HANDLE_404,
     * so requests that match no status route get a 404 unless another handler is set.
     */
    public static final class Builder {
        private ReadinessCheckRegistry readinessCheckRegistry;
        private HealthCheckRegistry healthCheckRegistry;
        private Supplier<HealthCheckSharedSecret> expectedSharedSecretSupplier;
        private HttpHandler fallback = ResponseCodeHandler.HANDLE_404;

        private Builder() {}

        /** Required. */
        public Builder readinessCheckRegistry(ReadinessCheckRegistry registry) {
            // Each setter rejects null at once, so a bad argument fails at the call site rather
            // than later in build().
            Preconditions.checkNotNull(registry, "registry cannot be null");
            this.readinessCheckRegistry = registry;
            return this;
        }

        /** Required. */
        public Builder healthCheckRegistry(HealthCheckRegistry registry) {
            Preconditions.checkNotNull(registry, "registry cannot be null");
            this.healthCheckRegistry = registry;
            return this;
        }

        /** Required. The {@link HealthCheckSharedSecret} to validate health requests against. */
        public Builder healthCheckSharedSecret(Supplier<HealthCheckSharedSecret> secretSupplier) {
            Preconditions.checkNotNull(secretSupplier, "secretSupplier cannot be null");
            this.expectedSharedSecretSupplier = secretSupplier;
            return this;
        }

        /** Optional fallback for handling requests that do not route to SLS Status handlers. */
        public Builder fallback(HttpHandler value) {
            Preconditions.checkNotNull(value, "fallback HttpHandler cannot be null");
            this.fallback = value;
            return this;
        }

        /**
         * Re-checks the three required fields because their setters may never have been called.
         * The builder is not reset, so calling build() again produces a separate handler with its
         * own resource over the same registries.
         */
        public HttpHandler build() {
            Preconditions.checkNotNull(readinessCheckRegistry, "readinessCheckRegistry cannot be null");
            Preconditions.checkNotNull(healthCheckRegistry, "healthCheckRegistry cannot be null");
            Preconditions.checkNotNull(expectedSharedSecretSupplier, "secretSupplier cannot be null");
            // The runtime uses StatusExceptionHandler, so not-healthy and not-ready exceptions
            // from the resource become status bodies instead of standard Conjure error responses.
            return ConjureHandler.builder()
                    .runtime(ConjureUndertowRuntime.builder()
                            .encodings(Encodings.json())
                            .exceptionHandler(new StatusExceptionHandler())
                            .build())
                    .services(StatusServiceEndpoints.of(statusService(
                            readinessCheckRegistry, healthCheckRegistry, expectedSharedSecretSupplier)))
                    .fallback(fallback)
                    .build();
        }
    }
}

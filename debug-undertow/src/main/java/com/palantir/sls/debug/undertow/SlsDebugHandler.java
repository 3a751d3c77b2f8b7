/*
 * Builds an Undertow HttpHandler that serves the diagnostic endpoint and passes requests it does
 * not match to a fallback handler. The Builder collects a shared-secret supplier and a registry,
 * both required, plus an optional runtime and a fallback that defaults to a 404 response. build
 * checks the required values, wraps a new DiagnosticService in DiagnosticServiceEndpoints and
 * hands it to a ConjureHandler.
 */
package com.palantir.sls.debug.undertow;

import com.palantir.conjure.java.undertow.lib.UndertowRuntime;
import com.palantir.conjure.java.undertow.runtime.ConjureHandler;
import com.palantir.conjure.java.undertow.runtime.ConjureUndertowRuntime;
import com.palantir.logsafe.Preconditions;
import com.palantir.sls.debug.api.DebugSharedSecret;
import com.palantir.sls.debug.api.DiagnosticRegistry;

import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.ResponseCodeHandler;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public final class SlsDebugHandler {

    private SlsDebugHandler() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        @Nullable
        private Supplier<Optional<DebugSharedSecret>> debugSharedSecretSupplier;

        @Nullable
        private DiagnosticRegistry diagnosticRegistry;

        @Nullable
        private UndertowRuntime undertowRuntime;

        /**
         * Default fallback answers 404 for requests that do not match the diagnostic endpoint.
         */
        private HttpHandler fallback = ResponseCodeHandler.HANDLE_404;

        private Builder() {}

        public Builder debugSharedSecretSupplier(Supplier<Optional<DebugSharedSecret>> value) {
            // Null is rejected as soon as a setter is called; build checks the required fields
            // again because a setter may never have been called.
            this.debugSharedSecretSupplier = Preconditions.checkNotNull(value, "DebugAuthenticator cannot be null");
            return this;
        }

        public Builder diagnosticRegistry(DiagnosticRegistry value) {
            this.diagnosticRegistry = Preconditions.checkNotNull(value, "DiagnosticRegistry cannot be null");
            return this;
        }

        public Builder undertowRuntime(UndertowRuntime value) {
            this.undertowRuntime = Preconditions.checkNotNull(value, "UndertowRuntime cannot be null");
            return this;
        }

        public Builder fallback(HttpHandler value) {
            this.fallback = Preconditions.checkNotNull(value, "Fallback handler is required");
            return this;
        }

        /**
         * Each call builds a new DiagnosticService and handler from the current builder values.
         * When no runtime was set, a fresh default ConjureUndertowRuntime is built for that call.
         */
        public HttpHandler build() {
            return ConjureHandler.builder()
                    .services(DiagnosticServiceEndpoints.of(new DiagnosticService(
                            Preconditions.checkNotNull(diagnosticRegistry, "DiagnosticRegistry cannot be null"),
                            Preconditions.checkNotNull(debugSharedSecretSupplier, "DebugAuthenticator cannot be null"))))
                    .fallback(fallback)
                    .runtime(undertowRuntime != null
                            ? undertowRuntime
                            : ConjureUndertowRuntime.builder().build())
                    .build();
        }
    }
}

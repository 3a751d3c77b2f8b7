// Stand-in for an external library the project cannot use: routes requests to the endpoints of services.
package com.palantir.conjure.java.undertow.runtime;

import com.palantir.conjure.java.undertow.lib.Endpoint;
import com.palantir.conjure.java.undertow.lib.ExceptionHandler;
import com.palantir.conjure.java.undertow.lib.UndertowRuntime;
import com.palantir.conjure.java.undertow.lib.UndertowService;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.RoutingHandler;
import io.undertow.server.handlers.ResponseCodeHandler;
import java.util.ArrayList;
import java.util.List;

/**
 * Routes by method and path template; a matched request runs blocking on a worker thread, and what
 * it throws goes to the runtime's exception handler. Anything else goes to the fallback.
 */
public final class ConjureHandler {
    private ConjureHandler() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<UndertowService> services = new ArrayList<>();
        private UndertowRuntime runtime;
        private HttpHandler fallback = ResponseCodeHandler.HANDLE_404;

        private Builder() {}

        public Builder services(UndertowService value) {
            services.add(value);
            return this;
        }

        public Builder runtime(UndertowRuntime value) {
            this.runtime = value;
            return this;
        }

        public Builder fallback(HttpHandler value) {
            this.fallback = value;
            return this;
        }

        /** Collects the endpoints here, so the setters may come in any order. */
        public HttpHandler build() {
            ExceptionHandler exceptionHandler = runtime instanceof ConjureUndertowRuntime conjureRuntime
                    ? conjureRuntime.exceptionHandler()
                    : ConjureExceptions.INSTANCE;
            RoutingHandler routing = new RoutingHandler(false);
            for (UndertowService service : services) {
                for (Endpoint endpoint : service.endpoints(runtime)) {
                    routing.add(endpoint.method(), endpoint.template(), new BlockingHandler(endpoint.handler(), exceptionHandler));
                }
            }
            routing.setInvalidMethodHandler(null);
            routing.setFallbackHandler(fallback);
            return routing;
        }
    }

    private static final class BlockingHandler implements HttpHandler {
        private final HttpHandler delegate;
        private final ExceptionHandler exceptionHandler;

        BlockingHandler(HttpHandler delegate, ExceptionHandler exceptionHandler) {
            this.delegate = delegate;
            this.exceptionHandler = exceptionHandler;
        }

        @Override
        public void handleRequest(HttpServerExchange exchange) {
            if (exchange.isInIoThread()) {
                exchange.dispatch(this);
                return;
            }
            exchange.startBlocking();
            try {
                delegate.handleRequest(exchange);
            } catch (Throwable t) {
                exceptionHandler.handle(exchange, t);
            } finally {
                exchange.endExchange();
            }
        }
    }
}

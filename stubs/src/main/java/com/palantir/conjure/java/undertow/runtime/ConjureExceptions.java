// Stand-in for an external library the project cannot use: answers exceptions with a status and a JSON error body.
package com.palantir.conjure.java.undertow.runtime;

import com.palantir.conjure.java.api.errors.ErrorType;
import com.palantir.conjure.java.api.errors.ServiceException;
import com.palantir.conjure.java.undertow.lib.ExceptionHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import java.util.UUID;

/**
 * A {@link ServiceException} gets its error type's status, an {@link IllegalArgumentException} 400
 * and anything else 500. The body names the error; it carries no argument values.
 */
public enum ConjureExceptions implements ExceptionHandler {
    INSTANCE;

    @Override
    public void handle(HttpServerExchange exchange, Throwable throwable) {
        if (throwable instanceof ServiceException serviceException) {
            ErrorType type = serviceException.getErrorType();
            write(exchange, type.code().httpErrorCode(), type.code().name(), type.name(),
                    serviceException.getErrorInstanceId());
        } else if (throwable instanceof IllegalArgumentException) {
            write(exchange, 400, "INVALID_ARGUMENT", "Default:InvalidArgument", UUID.randomUUID().toString());
        } else {
            ErrorType type = ErrorType.INTERNAL;
            write(exchange, type.code().httpErrorCode(), type.code().name(), type.name(), UUID.randomUUID().toString());
        }
    }

    private static void write(HttpServerExchange exchange, int status, String code, String name, String instanceId) {
        // Once the response has started, its status and headers are gone and nothing can be changed.
        if (exchange.isResponseStarted()) {
            return;
        }
        exchange.setStatusCode(status);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
        exchange.getResponseSender().send("{\"errorCode\":\"" + code + "\",\"errorName\":\"" + name
                + "\",\"errorInstanceId\":\"" + instanceId + "\",\"parameters\":{}}");
    }
}

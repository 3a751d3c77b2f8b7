// Stand-in for an external library the project cannot use: the endpoint runtime: encoding, exception handler, auth and contexts.
package com.palantir.conjure.java.undertow.runtime;

import com.palantir.conjure.java.api.errors.ErrorType;
import com.palantir.conjure.java.api.errors.ServiceException;
import com.palantir.conjure.java.undertow.lib.AuthorizationExtractor;
import com.palantir.conjure.java.undertow.lib.BodySerDe;
import com.palantir.conjure.java.undertow.lib.Contexts;
import com.palantir.conjure.java.undertow.lib.Encoding;
import com.palantir.conjure.java.undertow.lib.Endpoint;
import com.palantir.conjure.java.undertow.lib.ExceptionHandler;
import com.palantir.conjure.java.undertow.lib.PlainSerDe;
import com.palantir.conjure.java.undertow.lib.Serializer;
import com.palantir.conjure.java.undertow.lib.TypeMarker;
import com.palantir.conjure.java.undertow.lib.UndertowRuntime;
import com.palantir.logsafe.Arg;
import com.palantir.tokens.auth.AuthHeader;
import com.palantir.tokens.auth.BearerToken;
import io.undertow.util.AttachmentKey;
import io.undertow.util.AttachmentList;
import io.undertow.util.Headers;
import java.util.Iterator;

public final class ConjureUndertowRuntime implements UndertowRuntime {
    @SuppressWarnings("rawtypes")
    private static final AttachmentKey<AttachmentList<Arg>> REQUEST_ARGS = AttachmentKey.createList(Arg.class);
    private static final String BEARER = "Bearer ";

    private final Encoding encoding;
    private final ExceptionHandler exceptionHandler;

    private ConjureUndertowRuntime(Encoding encoding, ExceptionHandler exceptionHandler) {
        this.encoding = encoding;
        this.exceptionHandler = exceptionHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    ExceptionHandler exceptionHandler() {
        return exceptionHandler;
    }

    @Override
    public BodySerDe bodySerDe() {
        return new BodySerDe() {
            @Override
            public <T> Serializer<T> serializer(TypeMarker<T> type) {
                return encoding.serializer(type);
            }

            @Override
            public <T> Serializer<T> serializer(TypeMarker<T> type, Endpoint endpoint) {
                // The endpoint is ignored and the single encoding serves every request. The
                // library's runtime instead chooses among its encodings by the request's Accept
                // header.
                return encoding.serializer(type);
            }
        };
    }

    @Override
    public PlainSerDe plainSerDe() {
        return values -> {
            if (values == null) {
                return null;
            }
            Iterator<String> iterator = values.iterator();
            return iterator.hasNext() ? iterator.next() : null;
        };
    }

    @Override
    public Contexts contexts() {
        return (exchange, endpoint) -> arg -> exchange.addToAttachmentList(REQUEST_ARGS, arg);
    }

    @Override
    public AuthorizationExtractor auth() {
        return exchange -> {
            String header = exchange.getRequestHeaders().getFirst(Headers.AUTHORIZATION);
            if (header == null || !header.startsWith(BEARER) || header.length() == BEARER.length()) {
                throw new ServiceException(ErrorType.UNAUTHORIZED);
            }
            // This stub's BearerToken takes any non-null text. The token library's own valueOf
            // refuses text with characters outside its token pattern.
            return AuthHeader.of(BearerToken.valueOf(header.substring(BEARER.length())));
        };
    }

    public static final class Builder {
        private Encoding encoding = Encodings.json();
        private ExceptionHandler exceptionHandler = ConjureExceptions.INSTANCE;

        private Builder() {}

        public Builder encodings(Encoding value) {
            this.encoding = value;
            return this;
        }

        public Builder exceptionHandler(ExceptionHandler value) {
            this.exceptionHandler = value;
            return this;
        }

        public ConjureUndertowRuntime build() {
            return new ConjureUndertowRuntime(encoding, exceptionHandler);
        }
    }
}

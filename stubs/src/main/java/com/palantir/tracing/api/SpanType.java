// Stand-in for an external library the project cannot use: the kind of a span.
package com.palantir.tracing.api;

public enum SpanType {
    CLIENT_OUTGOING,
    SERVER_INCOMING,
    LOCAL
}

/*
 * Holds HTTP header name constants and SAFE_HEADERS, a set of header names stored in lower case.
 * Lookups must lower-case the incoming name the same way; for example, "Content-Type" is stored as
 * "content-type".
 */
package com.palantir.sls.logging;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;

public final class RedactionConstants {

    private RedactionConstants() {
    }

    public static final String FETCH_USER_AGENT = "Fetch-User-Agent";

    public static final String BROWSER_USER_AGENT = "Browser-User-Agent";

    public static final String SERVICE_MESH_USER_AGENT = "Service-Mesh-User-Agent";

    /**
     * The three user-agent constants keep their mixed case but appear only lower-cased in the set,
     * so compare them through toLowerCase(Locale.ENGLISH) rather than directly. The fixed locale
     * keeps the lowering from depending on the default locale, such as Turkish dotless-i rules.
     */
    public static final ImmutableSet<String> SAFE_HEADERS = ImmutableSet.of("Accept",
            "Accept-Encoding",
            "Accept-Language",
            "Accept-Ranges",
            BROWSER_USER_AGENT,
            "Cache-Control",
            "Connection",
            "Content-Encoding",
            "Content-Length",
            "Content-Security-Policy",
            "Content-Type",
            "Date",
            "ETag",
            "Expect-Within",
            "Expires",
            FETCH_USER_AGENT,
            "If-Match",
            "If-Modified-Since",
            "If-None-Match",
            "If-Range",
            "Last-Modified",
            "Pragma",
            "Range",
            "Server",
            SERVICE_MESH_USER_AGENT,
            "Transfer-Encoding",
            "Upgrade",
            "User-Agent",
            "Vary",
            "X-Content-Type-Options",
            "X-Frame-Options",
            "X-XSS-Protection",
            "X-B3-SpanId",
            "Sec-WebSocket-Extensions",
            "For-User-Agent",
            "Parent-Request-Id")
            .stream()
            .map(header -> header.toLowerCase(Locale.ENGLISH))
            .collect(ImmutableSet.toImmutableSet());
}

/*
 * Filters and rewrites MDC entries. The keys _sampled and _requestId pass through unchanged, and
 * keys with the logsafe SafeArg~ prefix are kept with the prefix stripped. Values pass through,
 * except that _sampled becomes TRUE for "1" and null otherwise.
 */
package com.palantir.sls.logging;

import javax.annotation.Nullable;

public final class KnownMdcExtractor {
    private KnownMdcExtractor() {}

    private static final String SLS_SAMPLED = "_sampled";
    private static final String SLS_REQUEST_ID = "_requestId";

    public static boolean isKnown(String mdcKey) {
        return passThroughKey(mdcKey) || mdcKey.startsWith("com.palantir.logsafe.SafeArg~");
    }

    public static String extractKey(String mdcKey) {
        // This expects isKnown to hold for the key; for example,
        // "com.palantir.logsafe.SafeArg~userId" yields "userId".
        return passThroughKey(mdcKey) ? mdcKey : mdcKey.substring("com.palantir.logsafe.SafeArg~".length());
    }

    @Nullable
    public static Object extractValue(String mdcKey, String value) {
        if (SLS_SAMPLED.equals(mdcKey)) {
            return "1".equals(value) ? Boolean.TRUE : null;
        } else {
            return value;
        }
    }

    private static boolean passThroughKey(String mdcKey) {
        return SLS_SAMPLED.equals(mdcKey) || SLS_REQUEST_ID.equals(mdcKey);
    }
}

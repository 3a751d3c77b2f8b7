/*
 * Immutable pair of a trace id and a timestamp, created only through of;
 * DefaultExemplarMetadataProvider fills it with the current trace id and UTC time.
 */
package com.palantir.sls.logging.metric;

import java.time.OffsetDateTime;

final class ExemplarMetadata {

    private final String traceId;
    private final OffsetDateTime timestamp;

    private ExemplarMetadata(String traceId, OffsetDateTime timestamp) {
        this.traceId = traceId;
        this.timestamp = timestamp;
    }

    static ExemplarMetadata of(String traceId, OffsetDateTime timestamp) {
        return new ExemplarMetadata(traceId, timestamp);
    }

    String traceId() {
        return traceId;
    }

    OffsetDateTime timestamp() {
        return timestamp;
    }
}

/*
 * Unchecked exception thrown by the readiness endpoint when any check fails; it carries every
 * tagged result, passing ones included, so the caller can report the whole map.
 */
package com.palantir.sls.status.http;

import com.palantir.sls.status.ReadinessCheckMetadata;
import com.palantir.sls.status.ReadinessCheckType;

import java.util.Map;

public final class NotReadyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Map<ReadinessCheckType, ReadinessCheckMetadata> results;

    NotReadyException(Map<ReadinessCheckType, ReadinessCheckMetadata> results) {
        this.results = results;
    }

    public Map<ReadinessCheckType, ReadinessCheckMetadata> getResults() {
        return results;
    }
}

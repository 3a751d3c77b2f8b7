/*
 * Rewrites an AuditLogV3 so its request and result data sit only in the field maps. Each side
 * whose field map is empty takes its data from the deprecated params map, reduced to each tagged
 * value's payload. Both params maps are then cleared.
 */
package com.palantir.sls.logging.audit;

import com.google.common.collect.Maps;
import com.palantir.sls.spec.logging.AuditLogV3;
import com.palantir.sls.spec.logging.SensitivityTaggedValue;

import java.util.Map;

public final class AuditLogV3Canonicalizer {
    private AuditLogV3Canonicalizer() {}

    public static AuditLogV3 canonicalized(AuditLogV3 logV3) {
        Map<String, Object> requestFields = logV3.getRequestFields();
        // Fields win when present, so if both fields and params are set, the params are dropped.
        if (requestFields.isEmpty()) {
            requestFields = convert(logV3.getRequestParams());
        }

        Map<String, Object> resultFields = logV3.getResultFields();
        if (resultFields.isEmpty()) {
            resultFields = convert(logV3.getResultParams());
        }

        return AuditLogV3.builder()
                .from(logV3)
                .requestParams(Map.of())
                .requestFields(requestFields)
                .resultParams(Map.of())
                .resultFields(resultFields)
                .build();
    }

    /**
     * Guava's transformValues returns a lazy view that calls getPayload on each read, and that
     * view goes to the builder.
     */
    private static Map<String, Object> convert(Map<String, SensitivityTaggedValue> deprecated) {
        return Maps.transformValues(deprecated, SensitivityTaggedValue::getPayload);
    }
}

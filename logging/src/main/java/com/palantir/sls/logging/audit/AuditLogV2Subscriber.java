package com.palantir.sls.logging.audit;

import com.palantir.sls.spec.logging.AuditLogV2;

/** A subscriber of {@link AuditLogV2} objects. */
public interface AuditLogV2Subscriber {

    /**
     * Accepts a completed {@link AuditLogV2} entry.
     *
     * @param auditLog the constructed audit log object
     */
    void accept(AuditLogV2 auditLog);
}

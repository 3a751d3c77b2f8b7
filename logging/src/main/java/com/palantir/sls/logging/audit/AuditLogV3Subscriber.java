package com.palantir.sls.logging.audit;

import com.palantir.sls.spec.logging.AuditLogV3;

/** A subscriber of {@link AuditLogV3} objects. */
public interface AuditLogV3Subscriber {

    /**
     * Accepts a completed {@link AuditLogV3} entry.
     *
     * @param auditLog the constructed audit log object
     */
    void accept(AuditLogV3 auditLog);
}

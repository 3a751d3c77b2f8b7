package com.palantir.sls.logging.audit;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.spec.logging.AuditLogV2;

/**
 * Subscriber for V2 audit logs that also gets the entity that submitted each log.
 */
public interface WrappedAuditLogV2Subscriber {
    /**
     * Accepts a completed {@link AuditLogV2} entry which was emitted by the wrapped {@link Entity}.
     *
     * @param submittedBy the entity that submitted this audit log
     * @param auditLog the constructed audit log object
     */
    void accept(Entity submittedBy, AuditLogV2 auditLog);
}

package com.palantir.sls.logging.audit;

import com.palantir.sls.logging.Entity;
import com.palantir.sls.spec.logging.AuditLogV3;

/**
 * Subscriber for V3 audit logs that also gets the entity that submitted each log; the log arrives
 * already canonicalized.
 */
public interface WrappedAuditLogV3Subscriber {
    /**
     * Accepts a completed {@link AuditLogV3} entry which was emitted by the wrapped {@link Entity}.
     *
     * @param submittedBy the entity that submitted this audit log
     * @param auditLog the constructed audit log object
     */
    void accept(Entity submittedBy, AuditLogV3 auditLog);
}

/*
 * Decorates a subscriber of entity-tagged V3 audit logs: each call marks an "audit.3" meter from
 * the registry, then forwards the entity and log unchanged to the delegate, which must not be
 * null. The entity plays no part in the metric, and the meter name matches the unwrapped V3
 * subscriber.
 */
package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Meter;
import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.LoggingMetrics;
import com.palantir.sls.logging.audit.WrappedAuditLogV3Subscriber;
import com.palantir.sls.spec.logging.AuditLogV3;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

final class InstrumentedWrappedAuditLogV3Subscriber implements WrappedAuditLogV3Subscriber {
    private final WrappedAuditLogV3Subscriber delegate;
    private final Meter meter;

    InstrumentedWrappedAuditLogV3Subscriber(WrappedAuditLogV3Subscriber delegate, TaggedMetricRegistry metrics) {
        this.delegate = Preconditions.checkNotNull(delegate, "Delegate WrappedAuditLogV3Subscriber is required");
        this.meter = LoggingMetrics.of(metrics).sls("audit.3");
    }

    @Override
    public void accept(Entity entity, AuditLogV3 auditLog) {
        // The mark comes first, so a call still counts when the delegate throws.
        meter.mark();
        delegate.accept(entity, auditLog);
    }
}

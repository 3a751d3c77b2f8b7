/*
 * Decorates a subscriber of entity-tagged V2 audit logs: each call marks an "audit.2" meter from
 * the registry, then forwards the entity and log unchanged to the delegate, which must not be
 * null. The entity plays no part in the metric, and the meter name matches the unwrapped V2
 * subscriber.
 */
package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Meter;
import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.Entity;
import com.palantir.sls.logging.LoggingMetrics;
import com.palantir.sls.logging.audit.WrappedAuditLogV2Subscriber;
import com.palantir.sls.spec.logging.AuditLogV2;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

final class InstrumentedWrappedAuditLogV2Subscriber implements WrappedAuditLogV2Subscriber {
    private final WrappedAuditLogV2Subscriber delegate;
    private final Meter meter;

    InstrumentedWrappedAuditLogV2Subscriber(WrappedAuditLogV2Subscriber delegate, TaggedMetricRegistry metrics) {
        this.delegate = Preconditions.checkNotNull(delegate, "Delegate WrappedAuditLogV2Subscriber is required");
        this.meter = LoggingMetrics.of(metrics).sls("audit.2");
    }

    @Override
    public void accept(Entity entity, AuditLogV2 auditLog) {
        // The mark comes first, so a call still counts when the delegate throws.
        meter.mark();
        delegate.accept(entity, auditLog);
    }
}

/*
 * Decorates a V3 audit log subscriber: each accepted log marks an "audit.3" meter from the
 * registry and is then passed unchanged to the delegate, which the constructor rejects when null.
 * The wrapped V3 subscriber uses this same meter name.
 */
package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Meter;
import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.LoggingMetrics;
import com.palantir.sls.logging.audit.AuditLogV3Subscriber;
import com.palantir.sls.spec.logging.AuditLogV3;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

final class InstrumentedAuditLogV3Subscriber implements AuditLogV3Subscriber {
    private final AuditLogV3Subscriber delegate;
    private final Meter meter;

    InstrumentedAuditLogV3Subscriber(AuditLogV3Subscriber delegate, TaggedMetricRegistry metrics) {
        this.delegate = Preconditions.checkNotNull(delegate, "Delegate AuditLogV3Subscriber is required");
        this.meter = LoggingMetrics.of(metrics).sls("audit.3");
    }

    @Override
    public void accept(AuditLogV3 auditLog) {
        // The mark comes first, so a log still counts when the delegate throws.
        meter.mark();
        delegate.accept(auditLog);
    }
}

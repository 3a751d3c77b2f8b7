/*
 * Decorates a V2 audit log subscriber: each accepted log marks an "audit.2" meter from the
 * registry and is then passed unchanged to the delegate, which the constructor rejects when null.
 * The wrapped V2 subscriber uses this same meter name.
 */
package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Meter;
import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.LoggingMetrics;
import com.palantir.sls.logging.audit.AuditLogV2Subscriber;
import com.palantir.sls.spec.logging.AuditLogV2;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

final class InstrumentedAuditLogV2Subscriber implements AuditLogV2Subscriber {
    private final AuditLogV2Subscriber delegate;
    private final Meter meter;

    InstrumentedAuditLogV2Subscriber(AuditLogV2Subscriber delegate, TaggedMetricRegistry metrics) {
        this.delegate = Preconditions.checkNotNull(delegate, "Delegate AuditLogV2Subscriber is required");
        this.meter = LoggingMetrics.of(metrics).sls("audit.2");
    }

    @Override
    public void accept(AuditLogV2 auditLog) {
        // The mark comes first, so a log still counts when the delegate throws.
        meter.mark();
        delegate.accept(auditLog);
    }
}

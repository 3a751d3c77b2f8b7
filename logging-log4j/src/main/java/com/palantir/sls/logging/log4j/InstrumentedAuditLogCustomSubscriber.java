/*
 * Counts each custom audit event on an "audit.custom" meter taken from the given registry, then
 * hands the value and its encoder unchanged to the wrapped subscriber. The constructor rejects a
 * null delegate.
 */
package com.palantir.sls.logging.log4j;

import com.codahale.metrics.Meter;
import com.palantir.logsafe.Preconditions;
import com.palantir.sls.logging.LoggingMetrics;
import com.palantir.sls.logging.audit.AuditLogCustomSubscriber;
import com.palantir.sls.logging.audit.Encoder;
import com.palantir.tritium.metrics.registry.TaggedMetricRegistry;

final class InstrumentedAuditLogCustomSubscriber implements AuditLogCustomSubscriber {
    private final AuditLogCustomSubscriber delegate;
    private final Meter meter;

    InstrumentedAuditLogCustomSubscriber(AuditLogCustomSubscriber delegate, TaggedMetricRegistry metrics) {
        this.delegate =
                Preconditions.checkNotNull(delegate, "Delegate AuditLogCustomSubscriber is required");
        this.meter = LoggingMetrics.of(metrics).sls("audit.custom");
    }

    @Override
    public <T> void acceptCustom(T value, Encoder<? super T> encoder) {
        // The meter is marked before delegating, so an event still counts when the delegate
        // throws.
        meter.mark();
        delegate.acceptCustom(value, encoder);
    }
}

/*
 * Wraps any of eight SLS log kinds in a WrappedLogV1 envelope of type "wrapped.1". The envelope is
 * tagged with the emitting entity's name and version and, when the entity has an installation, its
 * service, service id, stack and stack id. Each public overload chooses the matching payload
 * variant and calls the private builder.
 */
package com.palantir.sls.logging;

import com.palantir.sls.spec.logging.AuditLogV2;
import com.palantir.sls.spec.logging.AuditLogV3;
import com.palantir.sls.spec.logging.DiagnosticLogV1;
import com.palantir.sls.spec.logging.EventLogV2;
import com.palantir.sls.spec.logging.MetricLogV1;
import com.palantir.sls.spec.logging.RequestLogV2;
import com.palantir.sls.spec.logging.ServiceLogV1;
import com.palantir.sls.spec.logging.TraceLogV1;
import com.palantir.sls.spec.logging.WrappedLogV1;
import com.palantir.sls.spec.logging.WrappedLogV1Payload;

public final class WrappedLogs {

    private WrappedLogs() {}

    /**
     * All four installation fields are mapped from the same installation value. When it is empty,
     * all four are left empty together.
     */
    private static WrappedLogV1 v1(Entity entity, WrappedLogV1Payload payload) {
        return WrappedLogV1.builder()
                .type("wrapped.1")
                .payload(payload)
                .entityName(entity.name())
                .entityVersion(entity.version())
                .service(entity.installation().map(InstallationLocator::service))
                .serviceId(entity.installation().map(InstallationLocator::serviceId))
                .stack(entity.installation().map(InstallationLocator::stack))
                .stackId(entity.installation().map(InstallationLocator::stackId))
                .build();
    }

    /**
     * The overload is picked at compile time from the log's static type, so a bare null literal as
     * the log argument does not compile because it is ambiguous.
     */
    public static WrappedLogV1 v1(Entity entity, RequestLogV2 requestLog) {
        return v1(entity, WrappedLogV1Payload.requestLogV2(requestLog));
    }

    public static WrappedLogV1 v1(Entity entity, ServiceLogV1 serviceLog) {
        return v1(entity, WrappedLogV1Payload.serviceLogV1(serviceLog));
    }

    public static WrappedLogV1 v1(Entity entity, EventLogV2 eventLog) {
        return v1(entity, WrappedLogV1Payload.eventLogV2(eventLog));
    }

    public static WrappedLogV1 v1(Entity entity, MetricLogV1 metricLog) {
        return v1(entity, WrappedLogV1Payload.metricLogV1(metricLog));
    }

    public static WrappedLogV1 v1(Entity entity, TraceLogV1 traceLog) {
        return v1(entity, WrappedLogV1Payload.traceLogV1(traceLog));
    }

    public static WrappedLogV1 v1(Entity entity, DiagnosticLogV1 diagnosticLog) {
        return v1(entity, WrappedLogV1Payload.diagnosticLogV1(diagnosticLog));
    }

    /**
     * AuditLogV2 and AuditLogV3 keep separate payload variants. Neither is converted into the
     * other.
     */
    public static WrappedLogV1 v1(Entity entity, AuditLogV2 auditLogV2) {
        return v1(entity, WrappedLogV1Payload.auditLogV2(auditLogV2));
    }

    public static WrappedLogV1 v1(Entity entity, AuditLogV3 auditLogV3) {
        return v1(entity, WrappedLogV1Payload.auditLogV3(auditLogV3));
    }

}

/*
 * Collects node statuses from every registered supplier at check time and grades remote services
 * from them. Nodes are grouped by service name. A service counts as down only when none of its
 * nodes is healthy, and that yields WARNING; scattered unhealthy nodes leave the state HEALTHY.
 * Whenever unhealthy nodes exist, their identifiers, sorted per service, go into the result
 * params.
 */
package com.palantir.sls.status.service;

import com.palantir.sls.spec.health.CheckType;
import com.palantir.sls.spec.health.HealthState;
import com.palantir.sls.status.health.HealthCheckResult;
import com.palantir.sls.status.health.HealthCheckTypes;
import com.palantir.sls.status.health.TypedHealthCheck;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import one.util.streamex.EntryStream;

/**
 * A health check for an application's service dependencies.
 *
 * <p>Each registered supplier reports the status of the nodes of remote services. The check warns only when every
 * node of some service is unhealthy; unhealthy nodes are listed per service in the result parameters.
 */
public final class ServiceDependencyHealthCheck implements TypedHealthCheck {

    public static final CheckType TYPE = CheckType.of(HealthCheckTypes.SERVICE_DEPENDENCY);

    /**
     * A concurrent set, so suppliers can be registered while a check runs; adding the same
     * supplier twice keeps one copy.
     */
    private final Set<Supplier<Collection<ServiceStatus>>> services = ConcurrentHashMap.newKeySet();

    public ServiceDependencyHealthCheck register(Supplier<Collection<ServiceStatus>> serviceStatus) {
        services.add(serviceStatus);
        return this;
    }

    @Override
    public CheckType checkType() {
        return TYPE;
    }

    @Override
    public HealthCheckResult checkHealth() {
        Map<String, List<ServiceStatus>> statusesByService = services.stream()
                .flatMap(statuses -> statuses.get().stream())
                .collect(Collectors.groupingBy(ServiceStatus::serviceName));

        // For example, service a with healthy n1 and unhealthy n2, plus service b with only
        // unhealthy n3, gives {a=[n2], b=[n3]}, sorted by service name and then by identifier.
        Map<String, Collection<String>> unhealthyHosts = EntryStream.of(statusesByService)
                .flatMapValues(Collection::stream)
                .removeValues(ServiceStatus::isHealthy)
                .mapValues(status -> status.serviceIdentifier().identifier())
                .groupingTo(TreeMap::new, TreeSet::new);

        // groupingBy creates only non-empty lists, so each service counted here has at least one
        // node and none of them healthy; in the example above only b counts, giving 1.
        long numUnhealthyServices = EntryStream.of(statusesByService)
                .removeValues(statuses -> statuses.stream().anyMatch(ServiceStatus::isHealthy))
                .keys()
                .distinct()
                .count();

        HealthCheckResult.Builder builder = HealthCheckResult.builder().putAllParams(unhealthyHosts);
        if (numUnhealthyServices > 0) {
            builder.state(HealthState.WARNING);
            builder.message("All nodes of a remote service have a high failure rate");
        } else if (unhealthyHosts.size() > 0) {
            builder.state(HealthState.HEALTHY);
            builder.message("Some nodes of a remote service have a high failure rate");
        } else {
            builder.state(HealthState.HEALTHY);
            builder.message("All remote services are healthy");
        }

        return builder.build();
    }
}

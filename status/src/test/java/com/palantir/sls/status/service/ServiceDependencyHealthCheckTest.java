/*
 * Checks how ServiceDependencyHealthCheck merges node lists from its registered suppliers, grouped
 * by service name. Params map each service that has failing nodes to their host:port strings. A
 * service with only some nodes failing leaves the result HEALTHY, while a service whose every node
 * fails turns it to WARNING.
 */
package com.palantir.sls.status.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.palantir.sls.spec.health.HealthState;
import com.palantir.sls.status.health.HealthCheckResult;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ServiceDependencyHealthCheckTest {

    /**
     * Builds a stub node whose identifier is its host on port 443, which is why params show
     * entries such as b1:443.
     */
    private static ServiceStatus node(String service, String host, boolean healthy) {
        return new ServiceStatus() {
            @Override
            public String serviceName() {
                return service;
            }

            @Override
            public ServiceIdentifier serviceIdentifier() {
                return ServiceIdentifier.from(host, 443);
            }

            @Override
            public boolean isHealthy() {
                return healthy;
            }
        };
    }

    @Test
    void warnsOnlyWhenEveryNodeOfAServiceIsDown() {
        HealthCheckResult partial = new ServiceDependencyHealthCheck()
                .register(() -> List.of(node("billing", "b1", false), node("billing", "b2", true)))
                .checkHealth();
        assertThat(partial.state()).isEqualTo(HealthState.HEALTHY);
        assertThat(partial.params()).isEqualTo(Map.of("billing", Set.of("b1:443")));

        HealthCheckResult down = new ServiceDependencyHealthCheck()
                .register(() -> List.of(node("billing", "b1", true)))
                .register(() -> List.of(node("auth", "a2", false), node("auth", "a1", false)))
                .checkHealth();
        assertThat(down.state()).isEqualTo(HealthState.WARNING);
        assertThat(down.message()).contains("All nodes of a remote service have a high failure rate");
        assertThat(down.params()).containsOnlyKeys("auth");
        // a2 is supplied before a1, yet the text lists a1 first, so the hosts come out sorted.
        assertThat(down.params().get("auth")).hasToString("[a1:443, a2:443]");
    }
}

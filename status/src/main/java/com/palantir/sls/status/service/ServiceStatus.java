package com.palantir.sls.status.service;

/**
 * Status of a single node within a service that an application may depend on. Note that a
 * service consists of a series of nodes that can be accessed through handful of hostnames.
 */
public interface ServiceStatus {

    /**
     * Nodes that report the same service name are grouped together in
     * ServiceDependencyHealthCheck.
     */
    String serviceName();

    ServiceIdentifier serviceIdentifier();

    /**
     * A service counts as failing only when every one of its nodes reports false.
     */
    boolean isHealthy();
}

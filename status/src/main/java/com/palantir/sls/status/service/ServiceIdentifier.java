package com.palantir.sls.status.service;

import org.immutables.value.Value;

@Value.Immutable
public interface ServiceIdentifier {

    @Value.Parameter
    String identifier();

    /**
     * Joins host and port with a colon, so ("node-1", 8443) gives "node-1:8443".
     */
    static ServiceIdentifier from(String hostname, int port) {
        return ImmutableServiceIdentifier.of(hostname + ":" + port);
    }
}

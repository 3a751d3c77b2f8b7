/*
 * Locates an installation by service, serviceId, stack and stackId. Builder subclasses the
 * generated builder, whose build() requires all four values.
 */
package com.palantir.sls.logging;

import org.immutables.value.Value;

@Value.Immutable
public interface InstallationLocator {

    String service();

    String serviceId();

    String stack();

    String stackId();

    class Builder extends ImmutableInstallationLocator.Builder {
    }

    static Builder builder() {
        return new Builder();
    }
}

/*
 * Immutable value that identifies a logging entity by name and version, with an optional
 * installation locator. Both factories go through the generated ImmutableEntity builder, which
 * rejects null values.
 */
package com.palantir.sls.logging;

import java.util.Optional;

import org.immutables.value.Value;

@Value.Immutable
public abstract class Entity {
    public abstract String name();

    public abstract String version();

    public abstract Optional<InstallationLocator> installation();

    public static Entity of(String name, String version) {
        return ImmutableEntity.builder().name(name).version(version).build();
    }

    public static Entity of(String name, String version, InstallationLocator installation) {
        return ImmutableEntity.builder()
                .name(name)
                .version(version)
                .installation(installation)
                .build();
    }
}

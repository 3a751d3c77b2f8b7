// Stand-in for an external library the project cannot use: the process-wide tagged metric registry.
package com.palantir.tritium.metrics.registry;

public final class SharedTaggedMetricRegistries {
    private static final TaggedMetricRegistry SINGLETON = new DefaultTaggedMetricRegistry();

    private SharedTaggedMetricRegistries() {}

    public static TaggedMetricRegistry getSingleton() {
        return SINGLETON;
    }
}

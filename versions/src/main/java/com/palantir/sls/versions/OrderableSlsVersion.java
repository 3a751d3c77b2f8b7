package com.palantir.sls.versions;

import org.immutables.value.Value;

/** An SLS version that can be ordered against other orderable versions. */
@Value.Immutable
public abstract class OrderableSlsVersion extends SlsVersion {

    /**
     * Prints the text as given; equality compares only the numbers and type.
     */
    @Override
    public String toString() {
        return getValue();
    }

    public static class Builder extends ImmutableOrderableSlsVersion.Builder {}
}

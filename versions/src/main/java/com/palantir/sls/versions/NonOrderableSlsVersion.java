package com.palantir.sls.versions;

import org.immutables.value.Value;

/** An SLS version that has no order, such as a snapshot. */
@Value.Immutable
public abstract class NonOrderableSlsVersion extends SlsVersion {

    /**
     * Prints the full text, which equality ignores, so equal versions can print differently.
     */
    @Override
    public String toString() {
        return getValue();
    }

    public static class Builder extends ImmutableNonOrderableSlsVersion.Builder {}
}

package com.palantir.sls.versions;

import java.util.OptionalInt;
import org.immutables.value.Value;

/** A parsed SLS version: its text, its numbers and its type. */
public abstract class SlsVersion {

    /** Full Sls version string. */
    @Value.Auxiliary
    public abstract String getValue();

    /** Major version number. */
    public abstract int getMajorVersionNumber();

    /** Minor version number. */
    public abstract int getMinorVersionNumber();

    /** Patch version number. */
    public abstract int getPatchVersionNumber();

    /** Optional first sequence version number. */
    public abstract OptionalInt firstSequenceVersionNumber();

    /** Optional second sequence version number. */
    public abstract OptionalInt secondSequenceVersionNumber();

    /** Sls version type. */
    public abstract SlsVersionType getType();
}

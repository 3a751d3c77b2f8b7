package com.palantir.sls.versions;

/** The type of an SLS version. */
public enum SlsVersionType {
    /**
     * Matcher concrete versions are always RELEASE, and the type takes part in equality.
     */
    RELEASE,
    NON_ORDERABLE
}

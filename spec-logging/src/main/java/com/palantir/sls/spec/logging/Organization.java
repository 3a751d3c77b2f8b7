package com.palantir.sls.spec.logging;

/**
 * An organization named by an audit log. Nothing in this project creates one or reads its fields.
 */
public final class Organization {
    /**
     * Private and with no fields, so no code outside this class can create an instance.
     */
    private Organization() {}
}

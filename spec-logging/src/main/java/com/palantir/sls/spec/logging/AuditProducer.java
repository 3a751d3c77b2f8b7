package com.palantir.sls.spec.logging;

/**
 * The side that produced an audit log, written by its name.
 */
public enum AuditProducer {
    /**
     * Written by name, so renaming a constant changes the value written.
     */
    SERVER,
    CLIENT
}

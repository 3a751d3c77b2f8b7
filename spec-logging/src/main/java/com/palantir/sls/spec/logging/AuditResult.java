package com.palantir.sls.spec.logging;

/**
 * The outcome of an audited action, written by its name.
 */
public enum AuditResult {
    /**
     * Written by name, so renaming a constant changes the value written.
     */
    SUCCESS,
    UNAUTHORIZED,
    ERROR
}

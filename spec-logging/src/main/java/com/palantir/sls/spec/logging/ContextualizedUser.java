package com.palantir.sls.spec.logging;

/**
 * A user named by an audit log, with the context it acted in. Nothing in this project creates one or reads its fields.
 */
public final class ContextualizedUser {
    /**
     * The private constructor means no code outside this class can create one.
     */
    private ContextualizedUser() {}
}

package com.palantir.sls.spec.logging;

/**
 * A diagnostic of a kind that has no type of its own. Nothing in this project creates one or reads its fields.
 */
public final class GenericDiagnostic {
    /**
     * Private and with no fields, so no code outside this class can create an instance.
     */
    private GenericDiagnostic() {}
}

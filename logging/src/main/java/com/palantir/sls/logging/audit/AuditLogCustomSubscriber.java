package com.palantir.sls.logging.audit;

/** A subscriber of custom audit log objects together with their {@link Encoder}. */
public interface AuditLogCustomSubscriber {
    /**
     * Accepts an unknown object along with an {@link Encoder}.
     *
     * @param other   The concrete object being audited.
     * @param encoder The encoder for the unknown type.
     */
    <T> void acceptCustom(T other, Encoder<? super T> encoder);
}

package com.palantir.sls.logging.audit;

/**
 * An object that knows how to encode custom objects audited through
 * {@link com.palantir.sls.logging.audit.AuditLogger}.
 */
public interface Encoder<T> {

    /**
     * The {@link Encoder} should append to the provided {@link StringBuilder} the encoded data.
     *
     * @param other  The other object that is understood by this {@link Encoder}.
     * @param buffer The output destination for the encoded {@code other}.
     */
    void encode(T other, StringBuilder buffer);
}

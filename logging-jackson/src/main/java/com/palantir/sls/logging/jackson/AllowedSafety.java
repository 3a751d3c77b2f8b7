/*
 * Highest log-safety level a mapper lets through unredacted, handed to RedactionHandler.
 */
package com.palantir.sls.logging.jackson;

public enum AllowedSafety {
    SAFE,
    UNSAFE
}

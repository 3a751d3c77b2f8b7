/*
 * Holds a diagnostic-endpoint shared secret as the UTF-8 bytes of a bearer token, accepted only at
 * 16 to 128 bytes. Jackson reads it from a plain JSON string through valueOf but writes only the
 * fixed text of toString, so the secret is never emitted. Equality compares the stored bytes with
 * MessageDigest.isEqual.
 */
package com.palantir.sls.debug.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalArgumentException;
import com.palantir.tokens.auth.BearerToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * {@link DebugSharedSecret} represents a shared secret for diagnostic endpoints.
 * The secret itself is never exposed through {@link #toString()} or serialization.
 */
public final class DebugSharedSecret {

    private static final int MIN_SECRET_LENGTH = 16;
    private static final int MAX_SECRET_LENGTH = 128;

    private final byte[] secret;

    private DebugSharedSecret(BearerToken token) {
        byte[] bytes = Preconditions.checkNotNull(token, "A value is required")
                .getToken()
                .getBytes(StandardCharsets.UTF_8);
        // The bounds count bytes, not characters: eight two-byte characters such as é make 16
        // bytes and pass, while 15 ASCII characters fail.
        if (bytes.length < MIN_SECRET_LENGTH || bytes.length > MAX_SECRET_LENGTH) {
            throw new SafeIllegalArgumentException(
                    "Diagnostic Shared Secret must be between " + MIN_SECRET_LENGTH + " and " + MAX_SECRET_LENGTH
                            + " bytes in length",
                    SafeArg.of("length", bytes.length));
        }
        this.secret = bytes;
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static DebugSharedSecret valueOf(String sharedSecret) {
        return new DebugSharedSecret(BearerToken.valueOf(sharedSecret));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        DebugSharedSecret that = (DebugSharedSecret) other;
        return MessageDigest.isEqual(secret, that.secret);
    }

    @Override
    public int hashCode() {
        // Hashes the same byte contents that equals compares, so equal secrets share a hash.
        return Arrays.hashCode(secret);
    }

    @Override
    @JsonValue
    public String toString() {
        // With @JsonValue this constant is also the serialized form, so the output cannot be read
        // back into the secret.
        return "DebugSharedSecret{}";
    }
}

/*
 * Checks that a debug shared secret accepts only values whose UTF-8 encoding is 16 to 128 bytes,
 * and that it compares by its value but never reveals it through toString or Jackson
 * serialization.
 */
package com.palantir.sls.debug.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class DebugSharedSecretTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void acceptsOnly16To128Utf8Bytes() {
        assertThat(DebugSharedSecret.valueOf("a".repeat(16))).isNotNull();
        assertThat(DebugSharedSecret.valueOf("a".repeat(128))).isNotNull();
        // eight two-byte characters are sixteen bytes
        assertThat(DebugSharedSecret.valueOf("é".repeat(8))).isNotNull();
        // Fifteen one-byte characters are one byte under the lower bound and 129 are one over the
        // upper bound, so both must throw IllegalArgumentException.
        assertThatThrownBy(() -> DebugSharedSecret.valueOf("a".repeat(15))).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> DebugSharedSecret.valueOf("a".repeat(129))).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void comparesBySecretAndNeverShowsIt() throws Exception {
        // Jackson reads the secret from a bare JSON string. The second value differs only in the
        // case of its last character, which shows the comparison is case-sensitive.
        DebugSharedSecret secret = MAPPER.readValue("\"0123456789abcdef\"", DebugSharedSecret.class);
        assertThat(secret).isEqualTo(DebugSharedSecret.valueOf("0123456789abcdef"))
                .isNotEqualTo(DebugSharedSecret.valueOf("0123456789abcdeF"));
        // Both toString and serialization print the class name with empty braces where the value
        // would be.
        assertThat(secret.toString()).isEqualTo("DebugSharedSecret{}");
        assertThat(MAPPER.writeValueAsString(secret)).isEqualTo("\"DebugSharedSecret{}\"");
    }
}

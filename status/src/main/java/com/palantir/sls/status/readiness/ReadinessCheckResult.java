/*
 * Immutable value for one readiness outcome, serialized to and from JSON as its generated
 * implementation, with unknown JSON fields ignored. withType turns it into ReadinessCheckMetadata
 * by adding the check type, which is how the readiness endpoint labels each entry.
 */
package com.palantir.sls.status.readiness;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.palantir.sls.status.ReadinessCheckMetadata;
import com.palantir.sls.status.ReadinessCheckType;

import java.util.Map;
import java.util.Optional;

import org.immutables.value.Value;

@Value.Immutable
@JsonSerialize(as = ImmutableReadinessCheckResult.class)
@JsonDeserialize(as = ImmutableReadinessCheckResult.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public interface ReadinessCheckResult {

    @Deprecated
    Optional<String> message();

    @Deprecated
    Map<String, Object> params();

    boolean successful();

    /**
     * Also copies the deprecated message and params, so they still appear in the endpoint's
     * output.
     */
    default ReadinessCheckMetadata withType(ReadinessCheckType type) {
        return ReadinessCheckMetadata.builder()
                .type(type)
                .successful(successful())
                .message(message())
                .params(params())
                .build();
    }

    static Builder builder() {
        return new Builder();
    }

    /**
     * Lets callers write ReadinessCheckResult.builder() while the generated builder does the work.
     */
    class Builder extends ImmutableReadinessCheckResult.Builder {}
}

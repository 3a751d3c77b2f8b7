/*
 * Keeps readiness checks in a concurrent map keyed by type and runs them on demand. Checks may be
 * registered while runChecks is running. runChecks loops until every registered type has a result
 * and runs each check at most once per call. A check that throws a runtime exception is logged and
 * counted as unsuccessful, while an Error propagates to the caller.
 */
package com.palantir.sls.status.readiness;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;
import com.palantir.sls.status.ReadinessCheckType;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class DefaultReadinessCheckRegistry implements ReadinessCheckRegistry {

    private static final SafeLogger log = SafeLoggerFactory.get(DefaultReadinessCheckRegistry.class);

    private final Map<ReadinessCheckType, ReadinessCheck> checks = new ConcurrentHashMap<>();

    @Override
    public void register(ReadinessCheckType type, ReadinessCheck check) {
        // putIfAbsent keeps the first check, so a duplicate type fails the precondition with an
        // IllegalArgumentException and does not replace the existing check.
        ReadinessCheck previousCheck = checks.putIfAbsent(type, check);
        Preconditions.checkArgument(previousCheck == null, "a check has already been registered for type", SafeArg.of("type", type));
    }

    @Override
    public ReadinessCheck registerIfAbsent(ReadinessCheckType type, Supplier<ReadinessCheck> check) {
        // The supplier runs only when no check exists for the type; otherwise the existing check
        // is returned and the supplier is never called.
        return checks.computeIfAbsent(type, _ignored -> check.get());
    }

    @Override
    public Map<ReadinessCheckType, ReadinessCheckResult> runChecks() {
        Map<ReadinessCheckType, ReadinessCheckResult> results = Maps.newHashMapWithExpectedSize(checks.size());

        // Repeat until checks registered concurrently while running have results as well
        while (true) {
            // computeIfAbsent skips types that already have a result from an earlier pass, so a
            // repeat pass runs only the checks added since.
            checks.forEach((type, check) -> results.computeIfAbsent(type, _ignored -> runCheck(type, check)));
            if (results.keySet().containsAll(checks.keySet())) {
                // The returned copy is immutable, so callers cannot alter the reported results.
                return ImmutableMap.copyOf(results);
            }
        }
    }

    @Override
    public Optional<ReadinessCheck> get(ReadinessCheckType type) {
        return Optional.ofNullable(checks.get(type));
    }

    private static ReadinessCheckResult runCheck(ReadinessCheckType type, ReadinessCheck check) {
        try {
            return check.checkReadiness();
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            log.error("Error when running readiness check", SafeArg.of("type", type), e);
            return ReadinessCheckResult.builder().successful(false).build();
        }
    }
}

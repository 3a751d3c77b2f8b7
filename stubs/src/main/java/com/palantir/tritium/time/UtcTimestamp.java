// Stand-in for an external library the project cannot use: timestamps at UTC.
package com.palantir.tritium.time;

import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public final class UtcTimestamp {
    private UtcTimestamp() {}

    public static OffsetDateTime now() {
        return now(Clock.systemUTC());
    }

    public static OffsetDateTime now(Clock clock) {
        return OffsetDateTime.now(clock.withZone(ZoneOffset.UTC));
    }

    public static OffsetDateTime utc(Instant instant) {
        return instant.atOffset(ZoneOffset.UTC);
    }
}

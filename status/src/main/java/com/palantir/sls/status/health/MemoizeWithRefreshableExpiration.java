/*
 * Caches the delegate's value and recomputes it once the window from the duration supplier, read
 * anew on each call, has passed since the last refresh; get is synchronized, so the delegate runs
 * for one caller at a time, and a null result throws rather than being stored.
 */
package com.palantir.sls.status.health;

import com.palantir.logsafe.Preconditions;

import java.time.Clock;
import java.time.Duration;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
final class MemoizeWithRefreshableExpiration<T> implements Supplier<T> {

    private final Supplier<T> delegate;
    private final Clock clock;
    private final Supplier<Duration> durationSupplier;

    private volatile long lastRefreshedMillis; // guarded by "this" for mutation
    // null indicates the memoizer has not yet been invoked
    @Nullable
    private volatile T cachedValue; // guarded by "this" for mutation

    MemoizeWithRefreshableExpiration(Supplier<T> delegate, Clock clock, Supplier<Duration> durationSupplier) {
        this.delegate = delegate;
        this.clock = clock;
        this.durationSupplier = durationSupplier;
        this.lastRefreshedMillis = 0;
        this.cachedValue = null;
    }

    @Override
    public synchronized T get() {
        long now = clock.millis();
        // Example: a refresh at 10000 with a 5 s window gives expiry 15000, so a call at 14999
        // reuses the value and one at 15000 reloads.
        long expiresMillis = lastRefreshedMillis + durationSupplier.get().toMillis();
        if (now < expiresMillis) {
            return loadCachedValue(now);
        }

        return refreshValue(now);
    }

    private T loadCachedValue(long now) {
        // A null cache means no value was ever loaded, which the zero start time alone may not
        // catch.
        return cachedValue != null ? cachedValue : refreshValue(now);
    }

    private T refreshValue(long now) {
        T newValue = Preconditions.checkNotNull(
                delegate.get(), "Not allowed to store null in MemoizeWithRefreshableExpiration");
        cachedValue = newValue;
        lastRefreshedMillis = now;
        return newValue;
    }
}

/*
 * Runs a consumer on a future's successful result using the given executor; the transformed future
 * is dropped, so failures never reach the consumer.
 */
package com.palantir.sls.status.health;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class MoreFutures {

    private MoreFutures() {}

    static <T> void andThen(ListenableFuture<T> future, Consumer<T> consumer, Executor executor) {
        Futures.transform(
                future,
                t -> {
                    consumer.accept(t);
                    return null;
                },
                executor);
    }
}

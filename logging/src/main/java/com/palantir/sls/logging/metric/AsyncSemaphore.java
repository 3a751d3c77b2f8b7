package com.palantir.sls.logging.metric;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Consumer;

import javax.annotation.concurrent.GuardedBy;

/**
 * An implementation of a semaphore that refrains from blocking threads. This is useful if you dispatch tasks to
 * arbitrary threads and thus don't want to run blocking code.
 */
final class AsyncSemaphore {

    private static final SafeLogger log = SafeLoggerFactory.get(AsyncSemaphore.class);

    private final ExecutorService completionExecutor;
    private final Runnable releasePermit;

    /**
     * Futures waiting for a permit, in arrival order; completing one hands it a permit.
     */
    @GuardedBy("this")
    private final Queue<SettableFuture<?>> queued = new ArrayDeque<>();

    /**
     * Set while the loop in processQueue runs; it stops re-entrant calls from nested permit
     * releases from starting a second loop.
     */
    @GuardedBy("this")
    private boolean processingQueue = false;

    @GuardedBy("this")
    private int permits;

    /**
     * A permit granted to a task. Running the permit releases it, making it available to the next queued task.
     */
    interface Permit extends Runnable {

        void release();

        @Override
        default void run() {
            release();
        }
    }

    /**
     * @param completionExecutor an executor on which the continuation will execute once a permit is acquired
     * @param initialPermits the initial number of concurrent tasks that we run
     */
    AsyncSemaphore(ExecutorService completionExecutor, int initialPermits) {
        this.completionExecutor = completionExecutor;
        permits = initialPermits;
        releasePermit = this::release;
    }

    @GuardedBy("this")
    private void processQueue() {
        if (processingQueue) {
            // already processing queue, just enqueue
            return;
        }
        processingQueue = true;
        try {
            SettableFuture<?> removed;
            // Each dequeued future uses up one permit; the loop ends when permits or the queue run
            // out.
            while (permits > 0 && (removed = queued.poll()) != null) {
                permits--;
                // Completing the future can run its listener on this thread while the lock is
                // held; a release reached from there re-enters processQueue and returns early
                // thanks to the flag.
                removed.set(null);
            }
        } finally {
            processingQueue = false;
        }
    }

    /**
     * Acquires permit immediately if possible or enqueues the task for future execution.
     *
     * @param task continuation to be run in case a task is acquired
     */
    void acquire(Consumer<Permit> task) {
        SettableFuture<?> future = SettableFuture.create();
        synchronized (this) {
            // Every task is queued first, even when a permit is free, so waiting tasks keep their
            // FIFO order.
            queued.add(future);
            processQueue();
        }
        Runnable wrapped = () -> {
            // A fresh permit per task makes repeated release calls, for example from a timeout and
            // from a finally block, return only one permit.
            Permit permit = new AtMostOncePermit(releasePermit);
            if (!completionExecutor.isShutdown()) {
                try {
                    completionExecutor.execute(() -> task.accept(permit));
                } catch (RejectedExecutionException e) {
                    log.debug("The completion executor has been shut down", e);
                    // When submission fails the task never runs, so its permit is returned here;
                    // otherwise the permit would be lost for good.
                    permit.release();
                } catch (Throwable t) {
                    // Other submission failures are only logged and keep the permit.
                    log.error("Failed to submit a task to the AsyncSemaphore completion executor", t);
                }
            } else {
                log.debug("The completion executor has been shut down");
                permit.release();
            }
        };
        future.addListener(wrapped, MoreExecutors.directExecutor());
    }

    private synchronized void release() {
        permits++;
        processQueue();
    }

    /**
     * A permit whose release action runs at most once; the reference to it is dropped on the first release and
     * further calls to release do nothing.
     */
    private static final class AtMostOncePermit implements Permit {

        private static final AtomicReferenceFieldUpdater<AtMostOncePermit, Runnable> releaseUpdater =
                AtomicReferenceFieldUpdater.newUpdater(AtMostOncePermit.class, Runnable.class, "release");

        private volatile Runnable release;

        AtMostOncePermit(Runnable release) {
            this.release = release;
        }

        @Override
        public void release() {
            // getAndSet makes sure that at most one caller, across threads, gets the non-null
            // release action.
            Runnable task = releaseUpdater.getAndSet(this, null);
            if (task != null) {
                task.run();
            }
        }
    }
}

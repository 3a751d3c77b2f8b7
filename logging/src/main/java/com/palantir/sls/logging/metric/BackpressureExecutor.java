/*
 * Runs tasks on a delegate executor while capping how many run at once through an AsyncSemaphore
 * with targetConcurrentTasks permits; surplus tasks wait in the semaphore's queue instead of
 * blocking the caller. Each started task also schedules a release of its own permit on
 * releaseScheduler after tooLongThreshold, so a long-running task stops counting against the
 * limit. The permit releases at most once, on whichever of the timer or task completion comes
 * first.
 */
package com.palantir.sls.logging.metric;

import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.logger.SafeLogger;
import com.palantir.logsafe.logger.SafeLoggerFactory;

import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

final class BackpressureExecutor implements Executor {
    private static final SafeLogger log = SafeLoggerFactory.get(BackpressureExecutor.class);

    private final ScheduledExecutorService releaseScheduler;
    private final long tooLongThresholdMillis;
    private final AsyncSemaphore semaphore;

    BackpressureExecutor(
            ExecutorService delegate,
            ScheduledExecutorService releaseScheduler,
            int targetConcurrentTasks,
            Duration tooLongThreshold) {
        this.releaseScheduler = releaseScheduler;
        tooLongThresholdMillis = tooLongThreshold.toMillis();
        semaphore = new AsyncSemaphore(delegate, targetConcurrentTasks);
    }

    @Override
    public void execute(Runnable task) {
        Preconditions.checkNotNull(task, "Task is required");
        semaphore.acquire(permit -> {
            // Returns null when the scheduler is shut down or rejects the job; the permit is then
            // released only when the task finishes.
            ScheduledFuture<?> releaseFuture = trySchedule(permit);
            try {
                task.run();
            } finally {
                // Cancelling with false does not interrupt a timed release already running; the
                // at-most-once permit keeps the following release from adding a second permit.
                if (releaseFuture != null) {
                    releaseFuture.cancel(false);
                }
                permit.release();
            }
        });
    }

    @Nullable
    private ScheduledFuture<?> trySchedule(Runnable task) {
        if (releaseScheduler.isShutdown()) {
            log.debug("ReleaseScheduler {} has been shut down", SafeArg.of("scheduler", releaseScheduler));
            return null;
        }
        try {
            return releaseScheduler.schedule(task, tooLongThresholdMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            log.debug("ReleaseScheduler {} has been shut down", SafeArg.of("scheduler", releaseScheduler), e);
            return null;
        }
    }
}

// Stand-in for an external library the project cannot use: carries the caller's trace into tasks.
package com.palantir.tracing;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Tracers {
    private Tracers() {}

    /** Runs the task with the trace that this thread has now, then restores the running thread's own. */
    public static Runnable wrap(Runnable task) {
        Tracer.Trace trace = Tracer.copy();
        return () -> {
            Tracer.Trace previous = Tracer.swap(trace);
            try {
                task.run();
            } finally {
                Tracer.swap(previous);
            }
        };
    }

    /**
     * This overload is package-private in this stub, while the Tracers class in Palantir's tracing
     * library makes its Callable wrap public.
     */
    static <V> Callable<V> wrap(Callable<V> task) {
        Tracer.Trace trace = Tracer.copy();
        return () -> {
            Tracer.Trace previous = Tracer.swap(trace);
            try {
                return task.call();
            } finally {
                Tracer.swap(previous);
            }
        };
    }

    /** Each task runs with the trace of the thread that submitted it. */
    public static ExecutorService wrap(ExecutorService delegate) {
        return new TracingExecutorService(delegate);
    }

    /** Each task runs with the trace of the thread that submitted or scheduled it. */
    public static ScheduledExecutorService wrap(ScheduledExecutorService delegate) {
        return new TracingScheduledExecutorService(delegate);
    }

    private static class TracingExecutorService extends AbstractExecutorService {
        private final ExecutorService delegate;

        TracingExecutorService(ExecutorService delegate) {
            this.delegate = delegate;
        }

        @Override
        public void execute(Runnable command) {
            delegate.execute(wrap(command));
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return delegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }
    }

    private static final class TracingScheduledExecutorService extends TracingExecutorService
            implements ScheduledExecutorService {
        private final ScheduledExecutorService delegate;

        TracingScheduledExecutorService(ScheduledExecutorService delegate) {
            super(delegate);
            this.delegate = delegate;
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return delegate.schedule(wrap(command), delay, unit);
        }

        @Override
        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            return delegate.schedule(wrap(callable), delay, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            return delegate.scheduleAtFixedRate(wrap(command), initialDelay, period, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
            return delegate.scheduleWithFixedDelay(wrap(command), initialDelay, delay, unit);
        }
    }
}

/*
 * Completes once through set(), setException() or cancel(), which all go through complete(). Under
 * the future's lock, complete() stores the outcome and opens a one-count latch, then hands every
 * queued listener to its executor outside the lock. get() waits on the latch and then returns the
 * value or throws.
 */
package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed by hand, once, with a value or an exception. Listeners added before or after
 * completion run once on their own executor.
 */
public class SettableFuture<V> implements Future<V> {

    public final ListenerList listeners = new ListenerList();
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * value and exception are written under the lock before the latch opens, and are read only
     * after it has opened.
     */
    private V value;
    private Throwable exception;

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    /**
     * Receives the outcome: a value, or the exception with a null value.
     */
    public interface Listener<V> {
        void onComplete(@Nullable V result, @Nullable Throwable error);
    }

    /**
     * Runnables waiting for completion, each with the executor that runs it.
     */
    public final class ListenerList {
        private final List<Object[]> pending = new ArrayList<>();

        public void add(@NonNull Runnable runnable, @NonNull Executor executor) {
            // The check and the queueing share the lock that complete() takes. A runnable is
            // therefore either queued before completion and run by runAll(), or run here; it is
            // never run twice or lost.
            synchronized (SettableFuture.this) {
                if (!isDone()) {
                    pending.add(new Object[]{runnable, executor});
                    return;
                }
            }
            // Run outside the lock, so an executor that runs the runnable inline does not hold up
            // completion.
            executor.execute(runnable);
        }

        private void runAll() {
            List<Object[]> toRun;
            synchronized (SettableFuture.this) {
                toRun = new ArrayList<>(pending);
                pending.clear();
            }
            for (Object[] entry : toRun) {
                ((Executor) entry[1]).execute((Runnable) entry[0]);
            }
        }
    }

    public boolean set(@Nullable V result) {
        return complete(result, null);
    }

    public boolean setException(@NonNull Throwable throwable) {
        return complete(null, throwable);
    }

    private boolean complete(V result, Throwable throwable) {
        synchronized (this) {
            if (isDone()) {
                // A second completion of any kind changes nothing and returns false. For example,
                // cancel() after set(true) returns false, and get() still returns true.
                return false;
            }
            value = result;
            exception = throwable;
            done.countDown();
        }
        listeners.runAll();
        return true;
    }

    public void addListener(@NonNull final Listener<V> listener, @NonNull Executor executor) {
        // The lambda reads value and exception only when it runs, which is after completion, so
        // the listener receives (value, null) or (null, exception).
        listeners.add(() -> listener.onComplete(value, exception), executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(null, new CancellationException());
    }

    @Override
    public synchronized boolean isCancelled() {
        return exception instanceof CancellationException;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        done.await();
        return outcome();
    }

    @Override
    public V get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return outcome();
    }

    private synchronized V outcome() throws ExecutionException {
        if (exception instanceof CancellationException) {
            // A cancellation is rethrown as it is, and any other exception is wrapped. For
            // example, setException(new IOException()) makes get() throw an ExecutionException
            // whose cause is that IOException.
            throw (CancellationException) exception;
        }
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        return value;
    }
}

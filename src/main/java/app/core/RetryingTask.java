/*
 * Wraps a Callable in a retry loop on a ScheduledExecutorService. execute queues the first attempt
 * and returns the shared result future, and each failed attempt schedules the next one itself with
 * a longer delay. The future is set only by a successful call, so with a source that keeps failing
 * it stays pending.
 */
package app.core;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs a source on the executor until it succeeds, waiting after each failure for the policy's
 * delay, which grows by its multiplier each time.
 */
public class RetryingTask<T> {

    private final Callable<T> source;
    private final RetryPolicy retryPolicy;
    private final ScheduledExecutorService executor;
    /**
     * One future per task, created up front so execute can return it before any attempt has run.
     */
    private final SettableFuture<T> result = SettableFuture.create();

    public RetryingTask(@NonNull Callable<T> source, @NonNull RetryPolicy retryPolicy, @NonNull ScheduledExecutorService executor) {
        this.source = source;
        this.retryPolicy = retryPolicy;
        this.executor = executor;
    }

    /**
     * The future completes with the first successful attempt's value.
     */
    public SettableFuture<T> execute() {
        // The first attempt runs on the executor, not on the caller's thread, and carries the
        // policy's delay converted to milliseconds for its first retry.
        executor.execute(() -> attempt(retryPolicy.unit.toMillis(retryPolicy.delay)));
        return result;
    }

    private void attempt(long nextDelayMillis) {
        try {
            result.set(source.call());
        } catch (Exception e) {
            Logger.error("RetryingTask - attempt failed, retrying in " + nextDelayMillis + " ms", e);
            // Each retry multiplies the delay just waited and truncates it to whole milliseconds.
            // With delay 1 SECONDS and multiplier 1.5 the waits are 1000, 1500, 2250 and 3375 ms.
            executor.schedule(() -> attempt((long) (nextDelayMillis * retryPolicy.multiplier)),
                    nextDelayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The first delay, and the factor each following delay is multiplied by.
     */
    public static class RetryPolicy {
        public final double multiplier;
        public final long delay;
        public final TimeUnit unit;

        public RetryPolicy(double multiplier, long delay, @NonNull TimeUnit unit) {
            this.multiplier = multiplier;
            this.delay = delay;
            this.unit = unit;
        }
    }
}

/*
 * Runs a task once per countdown on the given scheduled executor. start() arms the first
 * countdown, reset() cancels the pending one and arms a fresh one of the same length, and stop()
 * cancels it and blocks every later start or reset. All state sits behind the object's lock, while
 * the task itself runs outside it.
 */
package app.sdk.core.refresh;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Counts down an interval and then runs the refresh task once. reset() counts down again from the
 * start, and stop() ends the refreshing for good.
 */
public class RefreshScheduler {

    public final Runnable task;
    public final Listener listener;
    public final ScheduledExecutorService executor;

    private long interval;
    private TimeUnit unit;
    /**
     * started and stopped only ever go from false to true, so start() takes effect at most once
     * and stop() cannot be undone.
     */
    private boolean started = false;
    private boolean stopped = false;
    @Nullable
    private ScheduledFuture<?> countDown;

    public RefreshScheduler(@NonNull Runnable task, @NonNull Listener listener,
                            @NonNull ScheduledExecutorService executor) {
        this.task = task;
        this.listener = listener;
        this.executor = executor;
    }

    public synchronized void start(long interval, @NonNull TimeUnit unit) {
        if (started || stopped) {
            return;
        }
        this.interval = interval;
        this.unit = unit;
        started = true;
        // The pending countdown is kept so that reset() and stop() can cancel it.
        countDown = executor.schedule(this::onCountDownEnd, interval, unit);
    }

    // Ignored before start() and after stop().
    public synchronized void reset() {
        if (!started || stopped) {
            return;
        }
        if (countDown != null) {
            // false lets a task that is already running finish rather than interrupting it.
            countDown.cancel(false);
        }
        countDown = executor.schedule(this::onCountDownEnd, interval, unit);
    }

    public synchronized void stop() {
        stopped = true;
        if (countDown != null) {
            countDown.cancel(false);
            countDown = null;
        }
    }

    // Nothing counts down again until the listener or a shown banner calls reset().
    private void onCountDownEnd() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            // Cleared because this countdown has fired, so a later stop() finds nothing to cancel.
            countDown = null;
        }
        // Run outside the lock, so other threads calling reset() or stop() are not held up while
        // the task works.
        task.run();
    }

    /**
     * Told how each refresh turned out.
     */
    public interface Listener {
        void onFill();

        void onNoFill();
    }
}

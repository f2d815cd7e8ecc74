/*
 * Provides three static helpers: a future listener that turns any Throwable into an Exception, a
 * timeout wrapper for a SettableFuture, and a connection-type lookup through ConnectivityManager.
 * The private constructor rules out instances.
 */
package app.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helpers for futures and the device's connection, despite the name.
 */
public final class DisplayCutoutChecker {

    private DisplayCutoutChecker() {
    }

    /**
     * A listener that hands a future's outcome to onWaterfallResult, a throwable as an Exception.
     */
    public abstract static class TaskFuture<V> implements SettableFuture.Listener<V> {

        public final TaskContext taskContext;

        public TaskFuture(TaskContext taskContext) {
            this.taskContext = taskContext;
        }

        public abstract void onWaterfallResult(@Nullable V result, @Nullable Exception exception);

        @Override
        public void onComplete(@Nullable V result, @Nullable Throwable error) {
            // A null error stays null and an Exception is passed as it is. Any other Throwable,
            // for example an Error, becomes the cause of an ExecutionException, so
            // onWaterfallResult always gets an Exception or null.
            Exception exception = error == null || error instanceof Exception ? (Exception) error : new ExecutionException(error);
            onWaterfallResult(result, exception);
        }
    }

    /**
     * Settles with the source's outcome, or fails with a TimeoutException cause when the time runs
     * out first.
     */
    public static <V> SettableFuture<V> scheduleTimeout(@NonNull SettableFuture<V> source,
                                                        @NonNull ScheduledExecutorService executor,
                                                        long time,
                                                        @NonNull TimeUnit unit) {
        SettableFuture<V> result = SettableFuture.create();
        // The timeout is scheduled before the listener is added, so even a source that has already
        // completed finds a task to cancel. For a time of 5 SECONDS the failure message reads
        // "Timed out after 5000 ms", with the TimeoutException inside an ExecutionException.
        ScheduledFuture<?> timeout = executor.schedule(() -> {
            result.setException(new ExecutionException(new TimeoutException("Timed out after " + unit.toMillis(time) + " ms")));
        }, time, unit);
        source.addListener((value, error) -> {
            // cancel(false) does not interrupt a timeout task that is already running. The
            // source's value or error is passed on unchanged.
            timeout.cancel(false);
            if (error != null) {
                result.setException(error);
            } else {
                result.set(value);
            }
        }, executor);
        return result;
    }

    /**
     * "wifi", "cellular", "ethernet", "other", or "none" without an active network.
     */
    @NonNull
    public static String currentConnectionType(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no capabilities for the active network, ends in
        // "none".
        NetworkCapabilities capabilities = connectivityManager == null ? null
                : connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (capabilities == null) {
            return "none";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }
}

/*
 * Links a refresh count-down to the BannerView's prefetched banner. run holds the work back until
 * the CompoundPauseSignal is not paused. refresh then waits on the view's firstDisplayResult
 * future on the executor. onPrefetchResult shows a successful banner through the view's
 * callbackExecutor and reports fill or no fill to the RefreshListener, which decides whether
 * refreshing goes on.
 */
package app.banner.host;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.sdk.core.runtime.common.CompoundPauseSignal;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Runs when a refresh count-down ends. While the signal is paused it waits for the resume. It
 * then takes the prefetched result of the banner view, waiting for it when not yet done, shows a
 * successful one and tells the listener whether there was a banner.
 */
class RefreshTask implements Runnable {

    private final BannerView bannerView;
    private final CompoundPauseSignal signal;
    private final ScheduledThreadPoolExecutor executor;
    private final int interval;
    private final RefreshListener listener;

    // The no-fill limit is applied by the listener, which has it too.
    RefreshTask(BannerView bannerView, CompoundPauseSignal signal,
                ScheduledThreadPoolExecutor executor, int interval, RefreshListener listener,
                int limit) {
        this.bannerView = bannerView;
        this.signal = signal;
        this.executor = executor;
        this.interval = interval;
        this.listener = listener;
    }

    @Override
    public void run() {
        // When not paused, refresh runs directly on the thread that runs this task.
        if (!signal.isPaused()) {
            refresh();
            return;
        }
        Logger.debug("RefreshTask - The banner cannot be refreshed now - waiting for the resume");
        PauseSignal.Listener resumeListener = new PauseSignal.Listener() {
            @Override
            public void onPause(@NonNull PauseSignal pauseSignal) {
            }

            @Override
            public void onResume(@NonNull PauseSignal pauseSignal) {
                // Only the call that removes the listener goes on, so the refresh runs once.
                if (signal.listeners.remove(this)) {
                    // The refresh is handed to the executor instead of running on the thread that
                    // delivered the resume.
                    executor.execute(RefreshTask.this::refresh);
                }
            }
        };
        // The listener is added before the second isPaused check, so a resume that lands in
        // between is seen either by the listener or by that check. Both paths remove the listener
        // first, and only the path whose remove succeeds refreshes.
        signal.listeners.add(resumeListener);
        // The signal may have resumed before the listener was added.
        if (!signal.isPaused() && signal.listeners.remove(resumeListener)) {
            refresh();
        }
    }

    private void refresh() {
        Logger.debug("RefreshTask - " + interval + " seconds have passed - refreshing the banner");
        // The callback runs on the executor once the future holds the prefetch's result or
        // failure.
        bannerView.firstDisplayResult.addListener(this::onPrefetchResult, executor);
    }

    // The field is replaced only now, because the prefetch completes whatever future the field
    // holds when its result arrives.
    private void onPrefetchResult(@Nullable Pair<DisplayResult, MediationRequest> prefetch,
                                  @Nullable Throwable throwable) {
        bannerView.firstDisplayResult = SettableFuture.create();
        // A null pair, a thrown failure, or a result that is not a success all count as no fill;
        // the throwable is not otherwise looked at.
        if (prefetch != null && prefetch.first.isSuccess()) {
            // The banner is shown on callbackExecutor, while onFill runs at once on this thread,
            // so the fill count is reset without waiting for the display to finish.
            bannerView.callbackExecutor.execute(
                    () -> bannerView.onBannerResult(prefetch.first, prefetch.second, true));
            listener.onFill();
        } else {
            Logger.debug("RefreshTask - The prefetch found no banner");
            listener.onNoFill();
        }
    }
}

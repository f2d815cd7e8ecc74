/*
 * Counts the no-fill outcomes that RefreshTask reports and steers the BannerView's
 * refreshScheduler from them. Once the run of no-fills reaches the limit it stops the scheduler;
 * otherwise it calls refreshBanner and resets the scheduler.
 */
package app.banner.host;

import com.fyber.fairbid.internal.Logger;

import app.sdk.core.refresh.RefreshScheduler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the refreshes in a row that found no banner. Reaching the limit (when above zero) stops
 * the refreshing; any other no-fill starts a new prefetch and a new count-down. A fill starts the
 * count again from zero.
 */
class RefreshListener implements RefreshScheduler.Listener {

    private final BannerView bannerView;
    private final int interval;
    private final int limit;
    /**
     * Atomic because the count is changed from RefreshTask's executor callbacks; the increment and
     * the read of the new value happen in one step.
     */
    private final AtomicInteger noFillsInARow = new AtomicInteger(0);

    RefreshListener(BannerView bannerView, int interval, int limit) {
        this.bannerView = bannerView;
        this.interval = interval;
        this.limit = limit;
    }

    @Override
    public void onFill() {
        noFillsInARow.set(0);
    }

    @Override
    public void onNoFill() {
        // Example with limit 3: the first two no-fills give 1 and 2 and refresh again, and the
        // third gives 3, which meets the limit and stops the scheduler. With a limit of 0 or below
        // the check never fires and refreshing goes on.
        int noFills = noFillsInARow.incrementAndGet();
        if (limit > 0 && noFills >= limit) {
            Logger.debug("RefreshListener - " + noFills
                    + " refreshes in a row without a banner - stopping the refresh");
            bannerView.refreshScheduler.stop();
            return;
        }
        Logger.debug("RefreshListener - No banner to refresh with - trying again in " + interval
                + " seconds");
        // interval is used here only in the log message.
        bannerView.refreshBanner();
        bannerView.refreshScheduler.reset();
    }
}

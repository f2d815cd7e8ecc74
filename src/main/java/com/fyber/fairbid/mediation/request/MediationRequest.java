/*
 * Carries one placement request through fetch and display. It holds the ad type and placement, the
 * timeout, banner and rewarded options, and flags such as cancelled and refresh. Futures and a
 * stream relay display, click and impression store events. The request's executor is captured each
 * time a listener is added, so it must be set before listeners are registered. addDisplay links an
 * ad display, and setAdDisplayed only acts once one is linked.
 */
package com.fyber.fairbid.mediation.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import app.banner.host.BannerOptions;

/**
 * One request of a placement, from the fetch to the display of its winner. Listeners of the first
 * display event and of clicks run on the request's executor.
 */
public class MediationRequest {

    private final Constants.AdType adType;
    private final int placementId;
    /**
     * Wall-clock milliseconds taken at construction, so a copy gets its own start time.
     */
    private final long timeStartedAt = System.currentTimeMillis();
    /**
     * Settled either by the linked display's event stream or by sendDisplayFailed.
     */
    private final SettableFuture<DisplayResult> firstDisplayEvent = SettableFuture.create();
    /**
     * Unlike the other listeners, these run on the executor the caller passes in.
     */
    private final SettableFuture<Boolean> impressionStoreUpdated = SettableFuture.create();
    private final EventStream<Boolean> clickEventStream = new EventStream<>();
    /**
     * The shared pool by default. Each addListener call captures the executor held at that moment,
     * so listeners added before setExecutorService keep the old one.
     */
    private ScheduledExecutorService executorService = ExecutorPool.getInstance();
    /**
     * Defaults to 10000 milliseconds and is copied into requests made from this one.
     */
    private int timeoutMilli = 10000;
    @Nullable
    private BannerOptions internalBannerOptions;
    @Nullable
    private RewardedOptions rewardedOptions;
    @Nullable
    private AdDisplay adDisplay;
    /**
     * Volatile so that a cancel set on one thread is seen by code checking it on another.
     */
    private volatile boolean cancelled;
    private boolean refresh;
    private boolean autoRequest;
    /**
     * -1 until set.
     */
    private int bannerRefreshInterval = -1;
    /**
     * Zero until set.
     */
    private int bannerRefreshLimit;

    public MediationRequest(Constants.AdType adType, int placementId) {
        this.adType = adType;
        this.placementId = placementId;
    }

    /**
     * A new request of the same placement with the same options; its own listeners start empty.
     */
    public MediationRequest(@NonNull MediationRequest other) {
        // Refresh, auto request, cancellation and the banner refresh values are not copied; they
        // start at their defaults.
        this(other.adType, other.placementId);
        // Copied before any listener is added, so the new request's listeners run on the same
        // executor as the old one's.
        executorService = other.executorService;
        timeoutMilli = other.timeoutMilli;
        internalBannerOptions = other.internalBannerOptions;
        rewardedOptions = other.rewardedOptions;
    }

    public void setExecutorService(ScheduledExecutorService executorService) {
        this.executorService = executorService;
    }

    public int getTimeoutMilli() {
        return timeoutMilli;
    }

    public void setTimeoutMilli(int timeoutMilli) {
        this.timeoutMilli = timeoutMilli;
    }

    public void setInternalBannerOptions(@Nullable BannerOptions options) {
        internalBannerOptions = options;
    }

    @Nullable
    public BannerOptions getInternalBannerOptions() {
        return internalBannerOptions;
    }

    public void setRewardedOptions(@Nullable RewardedOptions rewardedOptions) {
        this.rewardedOptions = rewardedOptions;
    }

    public void addFirstDisplayEventListener(SettableFuture.Listener<DisplayResult> listener) {
        firstDisplayEvent.addListener(listener, executorService);
    }

    /**
     * The display's first event and its clicks reach this request's listeners.
     */
    public void addDisplay(@NonNull AdDisplay adDisplay) {
        this.adDisplay = adDisplay;
        // Each event of the display's stream is handed to the future's set on the request's
        // executor.
        adDisplay.displayEventStream.addListener(firstDisplayEvent::set, executorService);
        // Clicks are forwarded one by one into this request's own stream, which the listeners of
        // addClickEventListener read.
        adDisplay.clickEventStream.addListener(clickEventStream::sendEvent, executorService);
    }

    public void sendDisplayFailed(DisplayResult displayResult) {
        // Settles the same future that the display's events would, so first-display listeners
        // receive this result in the same way.
        firstDisplayEvent.set(displayResult);
    }

    /**
     * Settles the display: true once its ad is on screen, false when it will not be shown.
     */
    public void setAdDisplayed(boolean displayed) {
        // Before addDisplay this call does nothing, and the displayed state is not kept.
        if (adDisplay != null) {
            adDisplay.adDisplayedListener.set(displayed);
        }
    }

    public void addClickEventListener(EventStream.Listener<Boolean> listener) {
        clickEventStream.addListener(listener, executorService);
    }

    public void addImpressionStoreUpdatedListener(SettableFuture.Listener<Boolean> listener, Executor executor) {
        impressionStoreUpdated.addListener(listener, executor);
    }

    public void setImpressionStoreUpdated(boolean updated) {
        impressionStoreUpdated.set(updated);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh() {
        // One-way: no call here clears the flag again.
        refresh = true;
    }

    public void setAutoRequest() {
        // Like refresh, this is set once and never cleared; in this class it is read only by
        // toString.
        autoRequest = true;
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    public int getPlacementId() {
        return placementId;
    }

    public long getTimeStartedAt() {
        return timeStartedAt;
    }

    public int getBannerRefreshInterval() {
        return bannerRefreshInterval;
    }

    public void setBannerRefreshInterval(int bannerRefreshInterval) {
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    public int getBannerRefreshLimit() {
        return bannerRefreshLimit;
    }

    public void setBannerRefreshLimit(int bannerRefreshLimit) {
        this.bannerRefreshLimit = bannerRefreshLimit;
    }

    @Override
    public String toString() {
        return "MediationRequest{adType=" + adType + ", placementId=" + placementId + ", refresh=" + refresh
                + ", autoRequest=" + autoRequest + ", cancelled=" + cancelled + '}';
    }
}

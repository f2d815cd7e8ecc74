/*
 * Handles the outcome of one waterfall run for a single placement. On an exception it emits a
 * request-error lifecycle event, tracks the waterfall with no result and stops. Otherwise it
 * stamps the request time, drops the pending auction entry and records analytics. It then either
 * shows the winning network's ad or reports a no-fill. After a show, listeners on the display take
 * over: completion triggers an endpoint refresh, impression counting or an auto-fetch, and a
 * timeout turns a missing first display event into DisplayResult.TIMEOUT. All these listeners run
 * on manager.executorService.
 */
package app.mediation;

import app.common.util.DisplayCutoutChecker;
import app.common.util.TaskContext;
import mediation.response.MediateResponseParser;
import app.core.RetryingTask;
import app.mediation.endpoint.EndpointRequestSource;
import app.mediation.event.AnalyticsTracker;
import app.mediation.event.EventPayload;
import app.mediation.lifecycle.AdLifecycleEvents;

import android.util.Pair;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Completion callback for one waterfall run; adType and placementId fix which placement every
 * event it sends refers to.
 */
public class WaterfallAuditListener extends DisplayCutoutChecker.TaskFuture<WaterfallAuditResult> {

    public final MediationManager manager;
    public final MediationConfig config;
    public final Constants.AdType adType;
    public final int placementId;
    /**
     * Copied onto the result in onWaterfallResult before the result is tracked.
     */
    public final long requestTime;
    /**
     * May be null; it is applied to the request only when present.
     */
    public final RewardedOptions rewardedOptions;

    public WaterfallAuditListener(MediationManager manager,
                        TaskContext taskContext,
                        MediationConfig config,
                        Constants.AdType adType,
                        int placementId,
                        long requestTime,
                        RewardedOptions rewardedOptions) {
        super(taskContext);
        this.manager = manager;
        this.config = config;
        this.adType = adType;
        this.placementId = placementId;
        this.requestTime = requestTime;
        this.rewardedOptions = rewardedOptions;
    }


    /**
     * Exactly one of the two arguments is expected to be set: when exception is null, result is
     * dereferenced without a null check.
     */
    @Override
    public void onWaterfallResult(WaterfallAuditResult result, Exception exception) {

        MediateResponseParser mediateResponseParser = config.getMediateResponseParser();

        if (exception != null) {
            // The failure reason is always UNKNOWN here, and the exception's message becomes the
            // error text.
            DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, exception.getMessage(), RequestFailure.UNKNOWN));

            Logger.error("MediationManager - Mediation Failed", exception);
            manager.adLifecycleEventStream.eventStream.sendEvent(
                    new AdLifecycleEvents.AdLifecycleEvent(
                            adType,
                            placementId,
                            displayResult));
            // track waterfall with error
            AnalyticsTracker.getInstance()
                    .trackWaterfall(adType, placementId, null);
            return;
        }

        // Set before trackWaterfall below, so the tracked result carries the listener's request
        // time.
        result.requestTime = requestTime;

        // The pending entry is keyed by the (adType, placementId) pair, and is removed only on
        // the non-exception path.
        mediateResponseParser.auctionFutures.remove(Pair.create(adType, placementId));

        Logger.info("MediationManager - got waterfall result");

        // Applied before the request is passed to the adapter's show call.
        if (rewardedOptions != null) {
            result.request.setRewardedOptions(rewardedOptions);
        }

        final MediationRequest mediationRequest = result.request;

        // Banner waterfalls are not tracked at this point, only the other ad types.
        if (adType != Constants.AdType.BANNER) {
            AnalyticsTracker.getInstance().trackWaterfall(adType, placementId, result);
        }

        if (result.hasWinner()) {
            Logger.info("MediationManager - waterfall has a fill");
            NetworkResult winner = result.selectedWinner;

            Logger.info(
                    String.format(
                            "Winner - Network: %s",
                            winner.getNetworkAdapter().getMarketingName()));
            Logger.info("MediationManager - calling network show on adapter: " +
                    winner.getNetworkAdapter()
            );


            // Sends event 2301 version 1 with the waterfall result attached. The check reads the
            // request's own ad type rather than the listener's adType field.
            if (mediationRequest.getAdType() != Constants.AdType.BANNER) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                EventPayload payload = tracker.attachWaterfallResult(tracker.payloadFactory.create(2301, 1), result);
                tracker.eventSender.send(payload);
            }
            NetworkModel networkModel = winner.getNetworkModel();
            // The winner's network model supplies the ad type and placement id passed to show, not
            // this listener's placementId.
            AdDisplay adDisplay =
                    winner.getNetworkAdapter().show(
                            mediationRequest, networkModel.adType,
                            networkModel.getPlacementId());
            // The display is attached to the request before the lifecycle event goes out, so
            // subscribers to that event can reach it through the request.
            mediationRequest.addDisplay(adDisplay);
            manager.adLifecycleEventStream.eventStream.sendEvent(
                    new AdLifecycleEvents.AdLifecycleEvent(result, adDisplay, mediationRequest)
            );

            //Handle ad complete and schedule new endpoint requests
            adDisplay.adDisplayedListener.addListener(
                (isDisplayed, throwable) -> onDisplayCompleted(adType, placementId, networkModel, mediationRequest, winner, mediateResponseParser, isDisplayed, throwable),
                manager.executorService);

            // If no first display event arrives within the request's timeout, the scheduled future
            // fails with a TimeoutException cause, and the listener pushes TIMEOUT into the
            // display stream. Any other error, or a successful first event, is ignored.
            DisplayCutoutChecker.scheduleTimeout(adDisplay.displayEventStream.firstEvent,
                    manager.executorService,
                    mediationRequest.getTimeoutMilli(),
                    TimeUnit.MILLISECONDS)
                    .addListener((displayResult, error) -> {
                        if (error != null && error.getCause() instanceof TimeoutException) {
                            adDisplay.displayEventStream.sendEvent(DisplayResult.TIMEOUT);
                        }
                    }, manager.executorService);

            try {
                // A failure to reload filled waterfalls is only logged; the show path continues.
                mediateResponseParser.reloadFilledWaterfalls(adType, manager.adLifecycleEventStream);
            } catch (ExecutionException | InterruptedException e) {
                Logger.error("Could not report invalidated fills", e);
            }
            // When auto-fetch is enabled for this ad type, closing the ad starts a fresh fetch
            // through requestAutoFetch.
            if (Utils.shouldAutofetch(manager.adsConfig, adType)) {
                adDisplay.closeListener.listeners.add(() -> requestAutoFetch(mediationRequest), manager.executorService);
            }
        } else if (!mediationRequest.isCancelled()) {
            DisplayResult noFillResult =
                    new DisplayResult(new DisplayResult.Error(
                            DisplayResult.ErrorType.REQUEST_ERROR, "No fill for this request", RequestFailure.NO_FILL
                    ));
            mediationRequest.sendDisplayFailed(noFillResult);
            // Only a banner refresh skips the lifecycle event. For example, a banner refresh sends
            // just the display failure; a non-refresh banner, or a refresh of any other ad type,
            // also sends the lifecycle event.
            if (!mediationRequest.isRefresh() || adType != Constants.AdType.BANNER) {
                manager.adLifecycleEventStream.eventStream.sendEvent(
                        new AdLifecycleEvents.AdLifecycleEvent(adType, placementId, noFillResult)
                );
            }
        }
    }


    /**
     * Runs when the display settles. isDisplayed is compared by reference to Boolean.TRUE, so
     * false and null both take the else branch. The throwable is not read.
     */
    private void onDisplayCompleted(
            Constants.AdType adType, int placementId, NetworkModel networkModel, MediationRequest mediationRequest, NetworkResult winningNetworkResult, MediateResponseParser mediateResponseParser, Boolean isDisplayed, Throwable ignore
    ) {
        if (isDisplayed == Boolean.TRUE) {
            MediateEndpointRequester mediateEndpointRequester = manager.mediateEndpointRequester;
            // Queues a retrying endpoint request on the requester's own executor, using the retry
            // policy given here.
            new RetryingTask(new EndpointRequestSource(mediateEndpointRequester),
                    new RetryingTask.RetryPolicy(2.0, 4L, TimeUnit.SECONDS),
                    mediateEndpointRequester.executorService).execute();
            manager.impressionDepthResolver.countImpression(adType);
            long impressionCount = manager.mediateEndpointRequester.impressionsStore.countImpression(
                    placementId,
                    networkModel.adUnitId,
                    networkModel.instanceId);
            // The request is marked as updated in the impression store only when the returned
            // count is positive.
            mediationRequest.setImpressionStoreUpdated(impressionCount > 0L);

            // Only banner refreshes send event 2420, which carries the request params, the
            // winner's instance params and the refresh interval.
            if (mediationRequest.isRefresh() && Constants.AdType.BANNER == adType) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                EventPayload payload = tracker.payloadFactory.create(2420, 1);
                payload.adRequestParams = tracker.adRequestParamsFor(mediationRequest);
                payload.instanceParams = tracker.instanceParamsFor(winningNetworkResult.getNetworkModel());
                payload.extraParams.put("refresh_interval", mediationRequest.getBannerRefreshInterval());
                tracker.eventSender.send(payload);
            }
        } else if (Utils.shouldAutofetch(manager.adsConfig, adType)) {
            try {
                mediateResponseParser.reloadFilledWaterfalls(adType, manager.adLifecycleEventStream);
            } catch (ExecutionException | InterruptedException e) {
                Logger.error("Could not report invalidated fills", e);
            }
            MediationRequest autoFetchRequest = new MediationRequest(mediationRequest);
            autoFetchRequest.setAutoRequest();
            manager.fetch(autoFetchRequest);
        }
    }


    /**
     * Does the same as the fetch at the end of onDisplayCompleted, but without reloading
     * waterfalls. It builds a new request from the given one, marks it as automatic and hands it
     * to manager.fetch.
     */
    private void requestAutoFetch(final MediationRequest mediationRequest) {
        MediationRequest autoFetchRequest = new MediationRequest(mediationRequest);
        autoFetchRequest.setAutoRequest();
        manager.fetch(autoFetchRequest);
    }
}

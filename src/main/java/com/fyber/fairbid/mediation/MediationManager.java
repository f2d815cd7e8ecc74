/*
 * Acts as the singleton entry point: it wires the library in start() and then serves requests.
 * fetch() waits for the first configuration response, then on the shared pool asks every network
 * of the placement's first ad unit for a fill. It hands the results to the parser's waterfall,
 * whose outcome completes the returned future. requestAndShow() puts a WaterfallAuditListener on
 * that future.
 */
package com.fyber.fairbid.mediation;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.common.util.TaskContext;
import app.core.RetryingTask;
import app.mediation.ImpressionDepthResolver;
import app.mediation.WaterfallAuditListener;
import app.mediation.endpoint.EndpointRequestSource;
import app.mediation.event.AnalyticsTracker;
import app.mediation.lifecycle.AdLifecycleEvents;
import app.sdk.core.runtime.common.ActivityTracker;
import mediation.response.MediateResponse;
import mediation.response.MediateResponseParser;
import mediation.response.Placement;

/**
 * Runs every request: fetches the placement's networks, runs the waterfall and, for a request to
 * show, shows its winner.
 */
public class MediationManager {

    private static final MediationManager INSTANCE = new MediationManager();

    /**
     * The shared library pool, so the blocking waits in fetch run on its daemon threads.
     */
    public final ScheduledExecutorService executorService = ExecutorPool.getInstance();
    public final AdLifecycleEvents adLifecycleEventStream = new AdLifecycleEvents();
    public final ImpressionDepthResolver impressionDepthResolver = new ImpressionDepthResolver();
    // The fullscreen ad types request again by themselves; banners refresh instead.
    public final Set<Constants.AdType> adsConfig = EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    /**
     * These four are written by start() and read from pool threads, and volatile makes the new
     * objects visible there. fetch() dereferences mediationConfig directly, so start() must run
     * before any request.
     */
    public volatile ContextReference contextRef;
    public volatile MediationConfig mediationConfig;
    public volatile AdapterPool adapterPool;
    public volatile MediateEndpointRequester mediateEndpointRequester;

    public static MediationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the library against the server at serverUrl with the networks the app integrates:
     * the configuration is fetched from serverUrl + "/mediate", retried until it arrives, and
     * events go to serverUrl + "/events".
     */
    public synchronized void start(@NonNull Context context, @NonNull String serverUrl, NetworkAdapter... adapters) {
        Application application = (Application) context.getApplicationContext();
        ActivityTracker activityTracker = new ActivityTracker();
        // An activity already resumed when this runs is only counted after its next resume.
        application.registerActivityLifecycleCallbacks(activityTracker);
        contextRef = new ContextReference(application, activityTracker);
        mediationConfig = new MediationConfig();
        adapterPool = new AdapterPool(mediationConfig, adapters);
        AnalyticsTracker.getInstance().init(application, serverUrl + "/events", mediationConfig, executorService);
        mediateEndpointRequester = new MediateEndpointRequester(serverUrl + "/mediate", mediationConfig,
                adapterPool, executorService, contextRef);
        // Started last, once everything it uses exists; requests made meanwhile wait in fetch() on
        // firstResponse.
        new RetryingTask<>(new EndpointRequestSource(mediateEndpointRequester),
                new RetryingTask.RetryPolicy(2.0, 4L, TimeUnit.SECONDS), executorService).execute();
    }

    /**
     * Requests the placement and shows its winner.
     */
    public void requestAndShow(@NonNull MediationRequest request) {
        // A fresh TaskContext per request, whose executor runs the audit listener.
        TaskContext taskContext = new TaskContext(executorService);
        fetch(request).addListener(new WaterfallAuditListener(this, taskContext, mediationConfig, request.getAdType(),
                request.getPlacementId(), request.getTimeStartedAt(), null), taskContext.executor);
    }

    /**
     * Fetches the placement once the configuration is there; the waterfall's future is kept in the
     * parser's auctionFutures.
     */
    @NonNull
    public SettableFuture<WaterfallAuditResult> fetch(@NonNull MediationRequest request) {
        SettableFuture<WaterfallAuditResult> future = SettableFuture.create();
        // Runs once the first configuration response settles, whether it succeeded or failed; both
        // outcome arguments are ignored.
        mediationConfig.firstResponse.addListener((first, error) -> {
            try {
                runWaterfall(request, future);
            } catch (RuntimeException e) {
                // A RuntimeException from the parser or the placement fails the returned future
                // instead of being lost on the pool.
                future.setException(e);
            }
        }, executorService);
        return future;
    }

    private void runWaterfall(MediationRequest request, SettableFuture<WaterfallAuditResult> future) {
        MediateResponseParser parser = mediationConfig.getMediateResponseParser();
        Placement placement = parser.getPlacement(request.getPlacementId());
        // The placement's refresh interval and the configuration's refresh_no_fill_limit are
        // copied onto the request before any network is asked.
        request.setBannerRefreshInterval(placement.bannerRefreshInterval);
        Number refreshLimit = parser.getSdkConfiguration().getBannerConfiguration().getValue("refresh_no_fill_limit", 0);
        request.setBannerRefreshLimit(refreshLimit.intValue());

        // Every network of the first ad unit is asked in order.
        List<NetworkResult> results = new ArrayList<>();
        List<NetworkModel> programmaticNetworks = new ArrayList<>();
        for (NetworkModel networkModel : placement.getFirstAdUnit().networkModels) {
            // Programmatic networks are also collected separately for the MediateResponse, but
            // every network still gets fetched.
            if (parser.isProgrammaticNetwork(networkModel)) {
                programmaticNetworks.add(networkModel);
            }
            // Each fetch blocks this pool thread for up to the request's time-out, one network
            // after another, so three silent networks with a 2000 ms time-out hold it for about 6
            // seconds.
            results.add(fetch(networkModel, request));
        }
        // Stored under the (ad type, placement id) pair before the waterfall starts, so the future
        // can be found while it runs.
        parser.auctionFutures.put(Pair.create(request.getAdType(), request.getPlacementId()), future);
        parser.runWaterfall(new MediateResponse(request, programmaticNetworks), placement, results, contextRef.activityTracker)
                .addListener((result, error) -> {
                    // The waterfall's outcome is passed on unchanged: an error fails the caller's
                    // future, and otherwise the result completes it.
                    if (error != null) {
                        future.setException(error);
                    } else {
                        future.set(result);
                    }
                }, executorService);
    }

    // A network that is not integrated, fails or does not answer within the request's time-out
    // gives a result that is no winner.
    private NetworkResult fetch(NetworkModel networkModel, MediationRequest request) {
        NetworkAdapter adapter = adapterPool.getAdapter(networkModel.networkName);
        FetchResult fetchResult;
        if (adapter == null) {
            // A network with no adapter in the pool counts as a configuration error, and no fetch
            // is attempted.
            fetchResult = new FetchResult(RequestFailure.CONFIGURATION_ERROR);
        } else {
            try {
                fetchResult = adapter.fetch(new FetchOptions(adapter, networkModel.adType, networkModel.instanceId, false))
                        .get(request.getTimeoutMilli(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // A time-out, an interrupt, a failed fetch future or any exception from the
                // adapter is logged and becomes NETWORK_ERROR.
                Logger.error("MediationManager - fetch failed for " + networkModel, e);
                fetchResult = new FetchResult(RequestFailure.NETWORK_ERROR);
            }
        }
        // The adapter may be null here; the last argument is just whether the fetch succeeded.
        return new NetworkResult(networkModel, adapter, fetchResult, fetchResult.isSuccess());
    }
}

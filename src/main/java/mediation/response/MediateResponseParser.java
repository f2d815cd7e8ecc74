/*
 * Turns one mediation configuration response into ready-to-use settings: per-ad-type SDK settings,
 * per-network configurations, placements keyed by id, adapter configurations, exchange data and
 * session values, all parsed once from the constructor. The parse order matters because network
 * configurations fall back to the SDK settings, placements read ad-type settings from them, and
 * adapter configurations need the per-network placement names gathered from the parsed placements.
 * runWaterfall turns a placement's mediation results into a future audit result, optionally runs
 * an auction and then picks between the auction winner and the mediation winner.
 * reloadFilledWaterfalls scans the futures in auctionFutures and requests placements again when a
 * filled winner's adapter is no longer ready; this class only reads and removes entries from that
 * map.
 */
package mediation.response;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import app.mediation.event.AnalyticsTracker;
import app.mediation.event.EventPayload;
import app.mediation.filter.AdTypeNames;
import app.mediation.lifecycle.AdLifecycleEvents;
import mediation.auction.AuctionAgent;
import mediation.config.BannerConfiguration;
import mediation.config.Configuration;
import mediation.config.EventsConfiguration;
import mediation.config.FullscreenAdConfiguration;
import mediation.config.NetworkConfiguration;
import mediation.config.NetworkConfigurations;
import mediation.config.SdkConfiguration;
import mediation.response.request.RequestFactory;

public class MediateResponseParser {

    public final Utils.Clock clock;
    public final AdapterPool adapterPool;
    public final RequestFactory requestFactory;
    public final ScheduledExecutorService executor;
    public final ContextReference contextReference;
    /**
     * Keyed by ad type and placement id. A concurrent map lets reloadFilledWaterfalls remove
     * entries while it iterates over them, because its iterator does not throw
     * ConcurrentModificationException.
     */
    public final Map<Pair<Constants.AdType, Integer>, SettableFuture<WaterfallAuditResult>> auctionFutures = new ConcurrentHashMap<>();
    /**
     * This field and the fields below it are replaced on every call to parse, so calling parse
     * again swaps the whole configuration at once.
     */
    public NetworkConfigurations networkConfigs;
    public SdkConfiguration sdkConfiguration;
    public List<AdapterConfiguration> adapterConfigurations;
    public Map<Integer, Placement> placements;
    public Map<String, Object> exchangeData;
    public String reportActiveUserUrl;
    /**
     * Falls back to 1800 when the response has no session_background_timeout key.
     */
    public long sessionBackgroundTimeout;

    /**
     * The collaborators are stored before parse runs because parse reaches adapterPool through
     * isProgrammaticNetwork; moving the parse call above these assignments would hit a null pool.
     */
    public MediateResponseParser(@NonNull JSONObject response,
                                 AdapterPool adapterPool,
                                 RequestFactory requestFactory,
                                 ScheduledExecutorService executor,
                                 ContextReference contextReference,
                                 Utils.Clock clock) {

        this.adapterPool = adapterPool;
        this.requestFactory = requestFactory;
        this.executor = executor;
        this.contextReference = contextReference;
        this.clock = clock;

        parse(response);
    }

    /**
     * Every section is optional: a missing object or array gives defaults or empty containers
     * rather than an exception.
     */
    public final void parse(@NonNull JSONObject jsonObjectParams) {
        JSONObject sdkConfigurationJson = jsonObjectParams.optJSONObject("sdk_configuration");

        SdkConfiguration configuration = new SdkConfiguration();
        // Without an sdk_configuration object, an empty object stands in, so each optJSONObject
        // call below returns null instead of failing. Each ad-type configuration is then built
        // from null.
        if (sdkConfigurationJson == null) {
            sdkConfigurationJson = new JSONObject();
        }

        // Interstitial
        JSONObject interstitialConfigJson = sdkConfigurationJson.optJSONObject("interstitial");
        FullscreenAdConfiguration interstitialConfig = new FullscreenAdConfiguration(interstitialConfigJson);
        configuration.values.put("interstitial", interstitialConfig);

        // Rewarded
        JSONObject rewardedConfigJson = sdkConfigurationJson.optJSONObject("rewarded");
        FullscreenAdConfiguration rewardedConfig = new FullscreenAdConfiguration(rewardedConfigJson);
        configuration.values.put("rewarded", rewardedConfig);

        // Banner
        JSONObject bannerConfigJson = sdkConfigurationJson.optJSONObject("banner");
        BannerConfiguration bannerConfig = new BannerConfiguration(bannerConfigJson);
        // opt returns null for an absent key, and that null is stored as is. When the banner
        // object itself is missing, the key is not written at all.
        if (bannerConfigJson != null) {
            bannerConfig.values.put("refresh_no_fill_limit", bannerConfigJson.opt("refresh_no_fill_limit"));
        }
        configuration.values.put("banner", bannerConfig);

        // Events
        JSONObject eventsConfigJson = sdkConfigurationJson.optJSONObject("events");
        EventsConfiguration eventsConfig = new EventsConfiguration();
        if (eventsConfigJson != null) {
            eventsConfig.values.put("enabled", eventsConfigJson.opt("enabled"));

            JSONArray disabledEventsJsonArray = eventsConfigJson.optJSONArray("disabled_events");
            // Every listed event id is stored as disabled
            if(disabledEventsJsonArray != null) {
                for(int i = 0; i< disabledEventsJsonArray.length(); i++) {
                    // optInt gives 0 for an entry that is not a number. For example, [12, "x"]
                    // stores the keys "12" and "0", both as false.
                    String key = Integer.toString(disabledEventsJsonArray.optInt(i));
                    eventsConfig.values.put(key, false);
                }
            }
        }
        configuration.values.put("events", eventsConfig);

        this.sdkConfiguration = configuration;


        JSONArray networksJson = jsonObjectParams.optJSONArray("networks");
        NetworkConfigurations networkConfigs = new NetworkConfigurations(sdkConfiguration);

        if (networksJson != null) {
            for (int i = 0, length = networksJson.length(); i < length; i++) {
                JSONObject networkJson = networksJson.optJSONObject(i);

                if (networkJson != null) {
                    String name = networkJson.optString("name");
                    // Network entries that are not objects or have an empty name are skipped.
                    if (!TextUtils.isEmpty(name)) {
                        JSONObject configurationJson = networkJson.optJSONObject("configuration");
                        NetworkConfiguration networkConfigInstance = NetworkConfiguration.fromJson(configurationJson);

                        try {
                            // If the fallback cannot be set, this is only logged, and the network
                            // configuration is still stored without it.
                            networkConfigInstance.setFallback(sdkConfiguration);
                        } catch (Configuration.FallbackException e) {
                            Logger.format("Network %s will not have fallback to SDK configurations", name);
                        }

                        networkConfigs.values.put(name, networkConfigInstance);
                    }
                }
            }
        }
        this.networkConfigs = networkConfigs;

        JSONArray placementsJsonArray = jsonObjectParams.optJSONArray("placements");
        // parseAll returns an empty map when the placements array is absent, so the loops below
        // simply do nothing.
        placements = Placement.parseAll(placementsJsonArray, sdkConfiguration, this.networkConfigs);

        // Collects, per network, the placement ids of every ad type
        Map<String, AdTypeNames> placementNamesPerNetwork = new HashMap<>();

        for (Placement placement : placements.values()) {
            for (AdUnit adUnit : placement.adUnits) {
                for (NetworkModel networkModel : adUnit.networkModels) {
                    String placementName = networkModel.getPlacementId();
                    // Models with an empty placement id are skipped. A network's container is
                    // created the first time a non-empty id is found for it, so networks that
                    // never have one get no entry.
                    if (!placementName.isEmpty()) {
                        String adapterId = networkModel.networkName;
                        AdTypeNames placementNamesContainer = placementNamesPerNetwork.get(adapterId);
                        if (placementNamesContainer == null) {
                            placementNamesContainer = new AdTypeNames();
                            placementNamesPerNetwork.put(adapterId, placementNamesContainer);
                        }

                        // Placement names are sorted by the ad type. An UNKNOWN type adds to no type
                        // list, but the name can still be added to the programmatic list below.
                        switch (placement.adType) {
                            case INTERSTITIAL:
                                placementNamesContainer.interstitialNames.add(placementName);
                                break;
                            case REWARDED:
                                placementNamesContainer.rewardedNames.add(placementName);
                                break;
                            case BANNER:
                                placementNamesContainer.bannerNames.add(placementName);
                                break;
                        }

                        // This can add the same name a second time, to the programmatic list, next
                        // to the ad-type list the switch filled.
                        if (isProgrammaticNetwork(networkModel)) {
                            placementNamesContainer.programmaticNames.add(placementName);
                        }
                    }
                }
            }
        }

        // networksJson may be null here when the response had no networks array.
        adapterConfigurations = AdapterConfiguration.fromJsonArray(networksJson, placementNamesPerNetwork);

        //Exchange data
        JSONObject exchangeDataJsonObject = jsonObjectParams.optJSONObject("exchange_data");
        exchangeData = Utils.createMapFromJsonObject(exchangeDataJsonObject);

        // Report active user
        reportActiveUserUrl = jsonObjectParams.optString("report_active_user_url", null);

        sessionBackgroundTimeout = jsonObjectParams.optLong("session_background_timeout", 1800L);
    }

    public SdkConfiguration getSdkConfiguration() {
        return sdkConfiguration;
    }

    @Override
    public String toString() {
        return "MediateResponseParser{" +
                "adapterConfigurations=" + adapterConfigurations +
                ", placements=" + placements +
                ", exchangeData=" + exchangeData +
                ", reportActiveUserUrl='" + reportActiveUserUrl + '\'' +
                ", sessionBackgroundTimeout=" + sessionBackgroundTimeout +
                '}';
    }

    /**
     * Never returns null. An unknown id logs a debug line and yields Placement.EMPTY, which has id
     * -1, ad type UNKNOWN and no ad units.
     */
    @NonNull
    public Placement getPlacement(int placementId) {
        Placement placement = placements.get(placementId);
        if (placement != null) {
            return placement;
        } else {
            Logger.debug("Could not find placement with id \"" + placementId + "\"");
            return Placement.EMPTY;
        }
    }

    /**
     * Looks through the finished waterfalls of the given ad type and,
     * for every fill whose network adapter is no longer ready,
     * drops the stored result and requests the placement again.
     */
    public void reloadFilledWaterfalls(@NonNull Constants.AdType adType,
                                       @NonNull AdLifecycleEvents adLifecycleEvents) throws InterruptedException, ExecutionException {
        // Only futures that are already done are read, so get does not wait. An ExecutionException
        // thrown by get leaves the method and ends the scan.
        for (Map.Entry<Pair<Constants.AdType, Integer>, SettableFuture<WaterfallAuditResult>> entry : auctionFutures.entrySet()) {
            SettableFuture<WaterfallAuditResult> future = entry.getValue();
            if (future.isDone()) {
                WaterfallAuditResult result = future.get();

                WaterfallAuditResult.EventType auditEventType;

                // An error takes priority: a result with both an error and a selected winner
                // counts as ERROR and is never reloaded.
                if (result.error != null) {
                    auditEventType = WaterfallAuditResult.EventType.ERROR;
                } else if (result.selectedWinner != null) {
                    auditEventType = WaterfallAuditResult.EventType.FILL;
                } else {
                    auditEventType = WaterfallAuditResult.EventType.NO_FILL;
                }

                if (auditEventType == WaterfallAuditResult.EventType.FILL) {
                    NetworkResult selectedWinnerResponse = result.selectedWinner;
                    NetworkModel winningNetworkModel = selectedWinnerResponse.getNetworkModel();
                    NetworkAdapter networkAdapter = adapterPool.getAdapter(winningNetworkModel.networkName);
                    Placement placement = result.placement;

                    // A fill is reloaded only when the placement's ad type matches the requested
                    // one, the winning network's adapter is in the pool, and that adapter reports
                    // it is not ready for the winner's ad type and placement id.
                    if (adType == placement.adType &&
                            networkAdapter != null
                            && !networkAdapter.isReady(winningNetworkModel.adType, winningNetworkModel.getPlacementId())) {
                        int placementId = placement.id;
                        // Removing the stale future stops later scans from seeing the same fill
                        // again. The lifecycle event is sent before the new auto request is
                        // fetched.
                        auctionFutures.remove(Pair.create(placement.adType, placementId));
                        adLifecycleEvents.eventStream.sendEvent(new AdLifecycleEvents.AutoRequestEvent(adType, placementId));
                        MediationRequest request = new MediationRequest(adType, placementId);
                        request.setAutoRequest();
                        MediationManager.getInstance().fetch(request);
                    }
                }
            }
        }
    }



    /**
     * The returned future always completes with the same audit result object. It completes at once
     * when no auction runs; otherwise it completes when the auction's listener runs.
     */
    @NonNull
    public final SettableFuture<WaterfallAuditResult> runWaterfall(@NonNull MediateResponse mediateResponse,
                                           @NonNull Placement placement,
                                           @NonNull List<NetworkResult> mediationRequestResults,
                                           PauseSignal pauseSignal) {
        final SettableFuture<WaterfallAuditResult> settableFuture = SettableFuture.create();

        WaterfallAuditResult result = new WaterfallAuditResult(placement, mediateResponse.mediationRequest);
        // Every result is recorded, but only the first winner in list order becomes both the
        // mediation winner and the selected winner. For [A no fill, B winner, C winner], B is
        // chosen and C is ignored.
        for (NetworkResult adapterResult : mediationRequestResults) {
            result.networkResults.add(adapterResult);
            if (adapterResult.isWinner()) {
                if (result.mediationWinner == null) {
                    result.mediationWinner = adapterResult;
                    result.selectedWinner = adapterResult;
                }
            }
        }

        AdUnit firstAdUnit = placement.getFirstAdUnit();

        // Registered before the future can be set, so the analytics event is sent once on the
        // executor after completion. It uses code 2290 when the result has a winner and 2291
        // otherwise, and latency is the current time minus the request's start time.
        settableFuture.addListener((waterfallResult, throwable) -> {
            boolean isSuccess = result.hasWinner();

            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            long latency = System.currentTimeMillis() - result.request.getTimeStartedAt();
            EventPayload event;
            if (isSuccess) {
                event = tracker.attachWaterfallResult(tracker.payloadFactory.create(2290, 2), result);
            } else {
                event = tracker.attachWaterfallResult(tracker.payloadFactory.create(2291, 2), result);
            }
            event.extraParams.put("latency", latency);
            event.extraParams.put("tta", result.placement.getFirstAdUnit().getTta());
            tracker.eventSender.send(event);

        }, executor);

        // With no marketplace URL on the first ad unit, which also covers a placement with no ad
        // units through AdUnit.EMPTY, the mediation result is returned as is.
        if (TextUtils.isEmpty(firstAdUnit.marketplaceUrl)) {
            Logger.debug("MediateResponseParser - Cannot run auction - returning mediation result right away");
            settableFuture.set(result);
            return settableFuture;
        }
        // The ad unit's auction timeout is scaled by 1000 for the agent. For example, 5 becomes
        // 5000.
        final int auctionTimeoutMs = placement.getFirstAdUnit().getAuctionTimeout() * 1000;

        final AuctionAgent auctionAgent = new AuctionAgent(false,
                auctionTimeoutMs,
                mediateResponse,
                placement,
                firstAdUnit,
                exchangeData,
                adapterPool,
                pauseSignal,
                executor,
                contextReference,
                clock
        );

        Logger.debug("MediateResponseParser - AuctionAgent created (" + auctionAgent + ") for placement - " + placement.name + "(id: " + placement.id + ")");

        // execute auction process
        SettableFuture<NetworkResult> auctionFuture = auctionAgent.runAuction(result);

        // auctionData is copied in every outcome, including failure, before the winner is decided.
        auctionFuture.addListener((auctionResponse, exception) -> {

            result.auctionData = auctionAgent.auctionData;

            if (auctionResponse != null) {
                // A successful auction replaces only selectedWinner. mediationWinner keeps the
                // waterfall's first winner.
                if (auctionResponse.getFetchResult().isSuccess()) {
                    Logger.debug("MediateResponseParser - Auction succeeded - "
                            + auctionResponse);

                    result.selectedWinner = auctionResponse;
                    settableFuture.set(result);
                    return;
                } else {
                    Logger.info("MediateResponseParser - Auction did not succeed - Error when loading ad from exchange or PMN.");
                }

            } else {
                Logger.debug("MediateResponseParser - Auction failed - " + (exception != null ? exception.getLocalizedMessage() : "Unknown error"));
            }

            // Reached on every failure path: no response, or a response whose fetch did not
            // succeed.
            Logger.info("MediateResponseParser - Auction - " + (placement.mediationFallback ? "Falling back to mediation winner." : "No winner (fallback disabled)."));

            boolean hasMediationFill = result.hasWinner();

            // With fallback enabled, the mediation winner chosen earlier stays selected, and event
            // 2250 is sent only when there is one.
            if (placement.mediationFallback) {
                if (hasMediationFill) {
                    Logger.info("MediateResponseParser - Auction - Falling back to mediation winner");
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    EventPayload event = tracker.attachWaterfallResult(tracker.payloadFactory.create(2250, 1), result);
                    tracker.eventSender.send(event);
                } else {
                    Logger.info("MediateResponseParser - Auction - 'mediation_fallback' flag is true but there is no TMN fill to fall back to");
                }
            } else {
                Logger.info("MediateResponseParser - Auction - 'mediation_fallback' flag is false" +
                        ": " + (hasMediationFill ? "discarding TMN fill" : "no TMN fill to be discarded"));
                // With fallback disabled, the selected winner is cleared, so the result reports no
                // fill even when mediation had one.
                result.selectedWinner = null;
            }

            settableFuture.set(result);

        }, executor);

        return settableFuture;
    }

    /**
     * Builds a text report: the placement header, the mediation response, each programmatic
     * network or "None", and the marketplace URL.
     */
    @NonNull
    public final String buildDebugReport(@NonNull Placement placement, @NonNull MediateResponse mediateResponse) {
        StringBuilder builder = new StringBuilder()
                .append("\n====================================================================")
                .append("\nRequested placement - " + placement.name + " (id: " + placement.id + ')' + " with ad type - " + placement.adType)
                .append("\n--------------------------------------------------------------------")
                .append(mediateResponse);

        List<NetworkModel> programmaticNetworks = mediateResponse.programmaticNetworks;

        StringBuilder results = new StringBuilder();
        results
                .append("\n\t")
                .append("\nProgrammatic Networks")
                .append(":");

        if (programmaticNetworks.isEmpty()) {
            results.append("\n\t+-- None");
        } else {
            for (NetworkModel networkModel : programmaticNetworks) {
                results
                        .append("\n\t")
                        .append(networkModel);
            }
        }

        builder
                .append(results.toString()).append("\n");

        builder
                .append("\nFyber Marketplace URL: ")
                .append(!placement.adUnits.isEmpty() ? placement.adUnits.get(0).marketplaceUrl : "No URL found");

        builder
                .append("\n====================================================================");

        return builder.toString();
    }


    /**
     * Both conditions must hold: the pool's adapter for the network is a
     * ProgrammaticNetworkAdapter, and the model itself reports programmatic. A null adapter fails
     * the instanceof test and gives false.
     */
    public final boolean isProgrammaticNetwork(@NonNull NetworkModel networkModel) {
        NetworkAdapter adapter = adapterPool.getAdapter(networkModel.networkName, false);
        return adapter instanceof ProgrammaticNetworkAdapter && networkModel.isProgrammatic();
    }

    @NonNull
    public List<AdapterConfiguration> getAdapterConfigurations() {
        return adapterConfigurations;
    }
}

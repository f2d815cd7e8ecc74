/*
 * Drives one exchange auction. On the executor it posts the response's programmatic networks and
 * the exchange data to the ad unit's marketplace URL and keeps the answer. It then finds the
 * winning network instance among those networks and fetches through its adapter. Callers get a
 * future that fails early on HTTP, parse, matching or adapter errors, and runAuction itself
 * returns at once.
 */
package mediation.auction;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.PlacementType;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.util.DisplayCutoutChecker;
import mediation.response.AdUnit;
import mediation.response.MediateResponse;
import mediation.response.Placement;

/**
 * Runs the exchange auction of a placement's ad unit: posts the request to the ad unit's
 * marketplace URL and has the winning programmatic network fetch its ad.
 */
public class AuctionAgent {

    /**
     * Used both as the HTTP timeout of the post and as the limit on the whole auction future, in
     * milliseconds.
     */
    private final int auctionTimeoutMs;
    private final MediateResponse mediateResponse;
    private final Placement placement;
    private final AdUnit adUnit;
    private final Map<String, Object> exchangeData;
    private final AdapterPool adapterPool;
    private final ScheduledExecutorService executor;

    /**
     * What the exchange answered, or null until it answers.
     */
    @Nullable
    public volatile JSONObject auctionData;

    /**
     * The first flag (false from the parser), the pause signal, the context and the clock are
     * not needed by the auction itself.
     */
    public AuctionAgent(boolean flag,
                        int auctionTimeoutMs,
                        @NonNull MediateResponse mediateResponse,
                        @NonNull Placement placement,
                        @NonNull AdUnit adUnit,
                        @NonNull Map<String, Object> exchangeData,
                        @NonNull AdapterPool adapterPool,
                        PauseSignal pauseSignal,
                        @NonNull ScheduledExecutorService executor,
                        ContextReference contextReference,
                        Utils.Clock clock) {
        this.auctionTimeoutMs = auctionTimeoutMs;
        this.mediateResponse = mediateResponse;
        this.placement = placement;
        this.adUnit = adUnit;
        this.exchangeData = exchangeData;
        this.adapterPool = adapterPool;
        this.executor = executor;
    }

    /**
     * The returned future settles with the winner's result once its fetch completes (a failed
     * fetch included). It fails when the exchange answers with another status than 200, bad JSON
     * or no bid, when the winner is not one of the programmatic networks or has no programmatic
     * adapter, and with a TimeoutException cause when the auction timeout runs out first.
     */
    @NonNull
    public SettableFuture<NetworkResult> runAuction(@NonNull WaterfallAuditResult result) {
        // The raw future, settled from the executor; callers get the timeout-wrapped one returned
        // at the end.
        final SettableFuture<NetworkResult> auctionFuture = SettableFuture.create();

        // Everything in this block runs on the executor, so runAuction does not wait for the
        // network.
        executor.execute(() -> {
            JSONObject answer;
            try {
                answer = postAuctionRequest();
            } catch (IOException | JSONException e) {
                Logger.debug("AuctionAgent - Auction request failed - " + e);
                // The future fails with the original exception, so callers can tell a connection
                // error from a bad answer by its type.
                auctionFuture.setException(e);
                return;
            }
            // Kept before the winner check, so even a no-bid answer is available afterwards.
            auctionData = answer;
            Logger.debug("AuctionAgent - Auction answer - " + answer);

            // An answer without a "winner" key, or with a value there that is not an object,
            // counts as no bid.
            JSONObject winner = answer.optJSONObject("winner");
            if (winner == null) {
                auctionFuture.setException(new Exception("No bid"));
                return;
            }

            // optString gives an empty string for a missing key, which matches no model and ends
            // in the not-a-programmatic-network failure.
            String network = winner.optString("network");
            String instanceId = winner.optString("instance_id");
            NetworkModel winnerModel = null;
            for (NetworkModel model : mediateResponse.programmaticNetworks) {
                // Both network name and instance id must match. Example: winner
                // {"network":"A","instance_id":"7"} picks model A with instance 7, not A with
                // instance 8.
                if (model.networkName.equals(network) && model.instanceId.equals(instanceId)) {
                    winnerModel = model;
                    break;
                }
            }
            if (winnerModel == null) {
                auctionFuture.setException(new Exception("The winner " + network + " (instance: " + instanceId + ") is not a programmatic network of this placement"));
                return;
            }

            // This lookup also starts the adapter with the current configuration if it is not yet
            // available.
            NetworkAdapter adapter = adapterPool.getAdapter(winnerModel.networkName);
            if (!(adapter instanceof ProgrammaticNetworkAdapter)) {
                auctionFuture.setException(new Exception("No programmatic adapter for " + network));
                return;
            }

            final NetworkModel model = winnerModel;
            // The listener runs on the executor and receives either the fetch result or an error.
            adapter.fetch(new FetchOptions(adapter, model.adType, model.instanceId, true)).addListener((fetchResult, error) -> {
                if (error != null) {
                    auctionFuture.setException(error);
                    return;
                }
                // The winner flag is the fetch's success, so a failed fetch still settles the
                // future, with winner set to false.
                NetworkResult networkResult = new NetworkResult(model, adapter, fetchResult, fetchResult.isSuccess());
                // Without a "demand_source" key, the network name set by the constructor stays.
                networkResult.demandSource = winner.optString("demand_source", networkResult.demandSource);
                // Absent keys give null here, which the nullable fields allow.
                networkResult.impressionId = winner.optString("impression_id", null);
                networkResult.advertiserDomain = winner.optString("advertiser_domain", null);
                networkResult.creativeId = winner.optString("creative_id", null);
                networkResult.campaignId = winner.optString("campaign_id", null);
                auctionFuture.set(networkResult);
            }, executor);
        });

        return DisplayCutoutChecker.scheduleTimeout(auctionFuture, executor, auctionTimeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Posts the placement, its ad type, the exchange data and the programmatic networks as JSON,
     * and answers the exchange's JSON.
     */
    @NonNull
    private JSONObject postAuctionRequest() throws IOException, JSONException {
        // getPlacementType may give null, and then the enum constant's name is sent as the ad
        // type.
        PlacementType placementType = placement.adType.getPlacementType();
        JSONArray networks = new JSONArray();
        for (NetworkModel model : mediateResponse.programmaticNetworks) {
            // Lists every programmatic network of the response, the same list the winner is
            // matched against later.
            networks.put(new JSONObject()
                    .put("name", model.networkName)
                    .put("instance_id", model.instanceId));
        }
        JSONObject body = new JSONObject()
                .put("placement_id", placement.id)
                .put("ad_type", placementType != null ? placementType.typeName : placement.adType.name())
                .put("exchange_data", new JSONObject(exchangeData))
                .put("networks", networks);

        // A body that is not JSON throws JSONException, which runAuction turns into a failed
        // future.
        return new JSONObject(Utils.http("POST", adUnit.marketplaceUrl, body.toString(), auctionTimeoutMs));
    }
}

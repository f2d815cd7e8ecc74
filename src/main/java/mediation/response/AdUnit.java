/*
 * Models an ad unit as an immutable record and builds a list of them from a placement's JSON
 * array. parseAll resolves each unit's timing in three tiers: the unit's own keys, then the ad
 * type configuration (and through it any fallback), then the class defaults. It turns each network
 * entry into a NetworkModel tagged with the ad type and the unit's id, keeping the JSON order.
 * EMPTY gives callers a non-null unit to use in place of a real one.
 */
package mediation.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import mediation.config.AdTypeConfiguration;
import mediation.config.NetworkConfigurations;

/**
 * One ad unit of a placement: its network models in waterfall order, the exchange URL and the
 * auction timing.
 */
public class AdUnit {

    /**
     * Auction timeout in seconds when neither the ad unit nor its ad type sets one.
     */
    private static final int DEFAULT_AUCTION_TIMEOUT = 10;
    /**
     * Used when neither the ad unit nor its ad type sets "tta".
     */
    private static final int DEFAULT_TTA = 0;

    /**
     * Id -1, no marketplace URL, no network models and the default timing.
     */
    public static final AdUnit EMPTY = new AdUnit(-1, "", Collections.<NetworkModel>emptyList(), DEFAULT_TTA, DEFAULT_AUCTION_TIMEOUT);

    public final int id;
    /**
     * Empty when the ad unit has no exchange auction.
     */
    @NonNull
    public final String marketplaceUrl;
    @NonNull
    public final List<NetworkModel> networkModels;
    private final int tta;
    private final int auctionTimeout;

    public AdUnit(int id, @NonNull String marketplaceUrl, @NonNull List<NetworkModel> networkModels, int tta, int auctionTimeout) {
        this.id = id;
        this.marketplaceUrl = marketplaceUrl;
        // The list is stored as given, so the unit and the caller share it; parseAll passes a
        // fresh ArrayList for each unit.
        this.networkModels = networkModels;
        this.tta = tta;
        this.auctionTimeout = auctionTimeout;
    }

    public int getTta() {
        return tta;
    }

    /**
     * In seconds.
     */
    public int getAuctionTimeout() {
        return auctionTimeout;
    }

    @Override
    public String toString() {
        return "AdUnit{" +
                "id=" + id +
                ", marketplaceUrl='" + marketplaceUrl + '\'' +
                ", networkModels=" + networkModels +
                ", tta=" + tta +
                ", auctionTimeout=" + auctionTimeout +
                '}';
    }

    /**
     * A null array gives an empty immutable list. Ad units and network entries that are not
     * objects are skipped. "tta" and "auction_timeout" missing from an ad unit come from the ad
     * type configuration, else from the defaults.
     */
    @NonNull
    public static List<AdUnit> parseAll(@Nullable JSONArray adUnitsJson,
                                        @NonNull Constants.AdType adType,
                                        @NonNull AdTypeConfiguration adTypeConfiguration,
                                        @NonNull NetworkConfigurations networkConfigurations) {
        if (adUnitsJson == null) {
            // This empty list rejects additions, unlike the ArrayList returned for a non-null
            // array.
            return Collections.emptyList();
        }
        // getValue hands back the stored object itself, so Number accepts an Integer, Long or
        // Double from JSON, while a non-numeric value such as a string fails this assignment with
        // ClassCastException.
        Number adTypeTta = adTypeConfiguration.getValue("tta", DEFAULT_TTA);
        Number adTypeAuctionTimeout = adTypeConfiguration.getValue("auction_timeout", DEFAULT_AUCTION_TIMEOUT);

        List<AdUnit> adUnits = new ArrayList<>();
        for (int index = 0; index < adUnitsJson.length(); index++) {
            JSONObject adUnitJson = adUnitsJson.optJSONObject(index);
            if (adUnitJson != null) {
                // A missing "id" reads as 0, and the same id is stamped on every NetworkModel of
                // this unit.
                int id = adUnitJson.optInt("id");
                // A missing "marketplace_url" gives the empty string.
                String marketplaceUrl = adUnitJson.optString("marketplace_url");
                // optInt uses the ad type value when the key is missing or not convertible; for
                // example, an ad type "tta" of 2.7 becomes 2 through intValue, and a unit's own
                // "tta": 5 overrides it.
                int tta = adUnitJson.optInt("tta", adTypeTta.intValue());
                int auctionTimeout = adUnitJson.optInt("auction_timeout", adTypeAuctionTimeout.intValue());

                List<NetworkModel> networkModels = new ArrayList<>();
                JSONArray networksJson = adUnitJson.optJSONArray("networks");
                if (networksJson != null) {
                    for (int i = 0; i < networksJson.length(); i++) {
                        JSONObject networkJson = networksJson.optJSONObject(i);
                        if (networkJson != null) {
                            // Networks marked programmatic may take part in the exchange auction.
                            NetworkModel.Kind kind = networkJson.optBoolean("programmatic")
                                    ? NetworkModel.Kind.PROGRAMMATIC_MEDIATION
                                    : NetworkModel.Kind.TRADITIONAL_MEDIATION;
                            // A missing "name" or "instance_id" becomes an empty string; the entry
                            // is still kept.
                            networkModels.add(new NetworkModel(networkJson.optString("name"),
                                    networkJson.optString("instance_id"), kind, adType, id));
                        }
                    }
                }
                // A unit without a "networks" array is still added, with an empty model list.
                adUnits.add(new AdUnit(id, marketplaceUrl, networkModels, tta, auctionTimeout));
            }
        }
        return adUnits;
    }
}

/*
 * Holds one placement's name, id, ad type, capping rules, ad units, fallback flag and refresh
 * interval, and builds the whole placement map from the response's placements array. parseAll
 * picks each placement's ad-type settings from the SDK configuration, then hands the ad-units
 * array to AdUnit.parseAll with those settings and the network configurations.
 */
package mediation.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import mediation.config.AdTypeConfiguration;
import mediation.config.NetworkConfigurations;
import mediation.config.SdkConfiguration;

public class Placement {

    /**
     * Returned for unknown placements. It has id -1, type UNKNOWN, no rules and no ad units,
     * fallback on and no refresh interval.
     */
    public static final Placement EMPTY = new Placement("", -1, Constants.AdType.UNKNOWN, Collections.<CappingRule>emptyList(), Collections.<AdUnit>emptyList(), true, -1);

    public final String name;
    public final int id;
    public final Constants.AdType adType;
    public final List<CappingRule> cappingRules;
    public final List<AdUnit> adUnits;
    public final boolean mediationFallback;
    /**
     * Interval between subsequent refreshes of ads, or -1 when none is set.
     */
    public final int bannerRefreshInterval;

    public Placement(@NonNull String name, int id, Constants.AdType adType, @NonNull List<CappingRule> cappingRules, @NonNull List<AdUnit> adUnits, boolean mediationFallback, int bannerRefreshInterval) {
        // The name is trimmed, so the stored name can differ from the JSON value.
        this.name = name.trim();
        this.id = id;
        this.adType = adType;
        this.cappingRules = cappingRules;
        // The lists are stored by reference, not copied.
        this.adUnits = adUnits;
        this.mediationFallback = mediationFallback;
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    /**
     * Returns AdUnit.EMPTY rather than null, so callers such as runWaterfall can read the first ad
     * unit without checking.
     */
    public AdUnit getFirstAdUnit() {
        if (!adUnits.isEmpty()) {
            return adUnits.get(0);
        } else {
            return AdUnit.EMPTY;
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Placement{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", adType=" + adType +
                ", cappingRules=" + cappingRules +
                ", adUnits=" + adUnits +
                ", mediationFallback=" + mediationFallback +
                ", bannerRefreshInterval=" + bannerRefreshInterval +
                '}';
    }

    @NonNull
    public static Map<Integer, Placement> parseAll(@Nullable JSONArray adPlacements, @NonNull SdkConfiguration sdkConfiguration, @NonNull NetworkConfigurations networkConfigurations) {
        // A null array gives an empty immutable map.
        if (adPlacements == null) {
            return Collections.emptyMap();
        }
        HashMap<Integer, Placement> placementHashMap = new HashMap<>();
        final int length = adPlacements.length();
        // UNKNOWN placements reuse the interstitial settings, and rewarded settings are read by
        // the "rewarded" key that parse stored.
        EnumMap<Constants.AdType, AdTypeConfiguration> adTypeConfigs = new EnumMap<>(Constants.AdType.class);
        adTypeConfigs.put(Constants.AdType.BANNER, sdkConfiguration.getBannerConfiguration());
        adTypeConfigs.put(Constants.AdType.INTERSTITIAL, sdkConfiguration.getInterstitialConfiguration());
        adTypeConfigs.put(Constants.AdType.REWARDED, sdkConfiguration.getValue("rewarded", null));
        adTypeConfigs.put(Constants.AdType.UNKNOWN, sdkConfiguration.getInterstitialConfiguration());

        for (int index = 0; index < length; index++) {
            JSONObject placementJson = adPlacements.optJSONObject(index);
            // Entries that are not objects are skipped. A missing id becomes 0 through optInt, and
            // a later entry with the same id replaces the earlier one in the map.
            if (placementJson != null) {
                String name = placementJson.optString("name");
                int id = placementJson.optInt("id");
                Constants.AdType adType = Constants.AdType.fromPlacementType(placementJson.optString("type"));
                JSONArray frequencyLimitsJson = placementJson.optJSONArray("frequency_limits");
                List<CappingRule> cappingRules = CappingRuleParser.parse(frequencyLimitsJson, 0);
                JSONArray adUnitsJson = placementJson.optJSONArray("ad_units");
                List<AdUnit> adUnits = AdUnit.parseAll(adUnitsJson, adType, adTypeConfigs.get(adType), networkConfigurations);
                // Fallback to the mediation winner is on unless the JSON sets it to false.
                boolean mediationFallback = placementJson.optBoolean("mediation_fallback", true);
                JSONObject refresh = placementJson.optJSONObject("refresh");
                int bannerRefreshInterval;
                // No refresh object or no interval key gives -1. Otherwise the interval is raised
                // to at least 15: 10 becomes 15, 30 stays 30, and a non-numeric value reads as 0
                // and becomes 15.
                if (refresh == null || !refresh.has("interval")) {
                    bannerRefreshInterval = -1;
                } else {
                    int minRefreshInterval = 15;
                    bannerRefreshInterval = Math.max(refresh.optInt("interval"), minRefreshInterval);
                }
                Placement placement = new Placement(name, id, adType, cappingRules, adUnits, mediationFallback, bannerRefreshInterval);
                placementHashMap.put(id, placement);
            }
        }
        return placementHashMap;
    }

}

/*
 * Turns the networks array of a configuration response into one start configuration per named
 * network. Each network's configuration object is paired with the ad type instance names gathered
 * for that network name. Entries that are not objects or that lack a name are skipped, so they do
 * not stop the rest of the list from being built.
 */
package com.fyber.fairbid.mediation.adapter;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.mediation.filter.AdTypeNames;

/**
 * What a network adapter is started with: its configuration object and the instance ids that the
 * placements use per ad type.
 */
public class AdapterConfiguration {

    @NonNull
    public final String network;
    @NonNull
    public final JSONObject configuration;
    @NonNull
    public final AdTypeNames adTypeNames;

    public AdapterConfiguration(@NonNull String network, @NonNull JSONObject configuration, @NonNull AdTypeNames adTypeNames) {
        this.network = network;
        this.configuration = configuration;
        this.adTypeNames = adTypeNames;
    }

    /**
     * One configuration per object entry with a non-empty "name". A missing "configuration" gives
     * an empty object, and a network without gathered names gets AdTypeNames.EMPTY. A null array
     * gives an empty immutable list.
     */
    @NonNull
    public static List<AdapterConfiguration> fromJsonArray(@Nullable JSONArray networks, @NonNull Map<String, AdTypeNames> namesPerNetwork) {
        if (networks == null) {
            return Collections.emptyList();
        }
        List<AdapterConfiguration> configurations = new ArrayList<>();
        for (int index = 0; index < networks.length(); index++) {
            // optJSONObject gives null for an entry that is not an object, such as a number, so
            // that entry is skipped.
            JSONObject networkJson = networks.optJSONObject(index);
            if (networkJson != null) {
                // optString gives an empty string when "name" is missing, and TextUtils.isEmpty
                // rejects it as it rejects null.
                String name = networkJson.optString("name");
                if (!TextUtils.isEmpty(name)) {
                    JSONObject configuration = networkJson.optJSONObject("configuration");
                    if (configuration == null) {
                        configuration = new JSONObject();
                    }
                    // Names are matched by the exact network name string. Example: entries
                    // [{"name":"A"}, 5, {"name":""}] with names gathered only for B give one
                    // configuration for A, with an empty object and AdTypeNames.EMPTY.
                    AdTypeNames adTypeNames = namesPerNetwork.get(name);
                    if (adTypeNames == null) {
                        adTypeNames = AdTypeNames.EMPTY;
                    }
                    // Duplicate names are not merged; each entry adds its own configuration.
                    configurations.add(new AdapterConfiguration(name, configuration, adTypeNames));
                }
            }
        }
        // Unlike the null case, this list is a mutable ArrayList.
        return configurations;
    }

    @Override
    public String toString() {
        return "AdapterConfiguration{" +
                "network='" + network + '\'' +
                ", configuration=" + configuration +
                ", adTypeNames={interstitial=" + adTypeNames.interstitialNames +
                ", rewarded=" + adTypeNames.rewardedNames +
                ", banner=" + adTypeNames.bannerNames +
                ", programmatic=" + adTypeNames.programmaticNames +
                "}}";
    }
}

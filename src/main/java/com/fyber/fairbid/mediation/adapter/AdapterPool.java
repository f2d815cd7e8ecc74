/*
 * Keeps the integrated adapters by marketing name and starts one lazily when it is looked up. The
 * configuration comes from the list of the parser currently held by the mediation configuration.
 */
package com.fyber.fairbid.mediation.adapter;

import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.config.MediationConfig;

import java.util.HashMap;
import java.util.Map;

import mediation.response.MediateResponseParser;

/**
 * The network adapters the app integrates, by their marketing name.
 */
public class AdapterPool {

    public final Map<String, NetworkAdapter> adapters = new HashMap<>();
    public final MediationConfig mediationConfig;

    public AdapterPool(MediationConfig mediationConfig, NetworkAdapter... networkAdapters) {
        this.mediationConfig = mediationConfig;
        for (NetworkAdapter adapter : networkAdapters) {
            // A later adapter with the same marketing name replaces the earlier one.
            adapters.put(adapter.getMarketingName(), adapter);
        }
    }

    @Nullable
    public NetworkAdapter getAdapter(String name) {
        // Plain lookups start the adapter when it is needed.
        return getAdapter(name, true);
    }

    /**
     * With start, an adapter that is not started yet is started first with its configuration from
     * the current response; one the response does not configure stays as it is.
     */
    @Nullable
    public synchronized NetworkAdapter getAdapter(String name, boolean start) {
        // An unknown name answers null, and before any parser exists the adapter is returned
        // unstarted.
        NetworkAdapter adapter = adapters.get(name);
        MediateResponseParser parser = mediationConfig.getMediateResponseParser();
        // The method is synchronized, so two lookups through the pool cannot both see the same
        // adapter unstarted and start it twice.
        if (adapter != null && start && !adapter.isAvailable() && parser != null) {
            for (AdapterConfiguration adapterConfiguration : parser.getAdapterConfigurations()) {
                if (adapterConfiguration.network.equals(name)) {
                    // The loop does not stop at the first match, so when several entries name one
                    // network, the last one is the configuration kept.
                    adapter.start(adapterConfiguration);
                }
            }
        }
        return adapter;
    }
}

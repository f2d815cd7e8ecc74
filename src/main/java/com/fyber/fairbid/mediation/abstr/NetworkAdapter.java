/*
 * Defines what each network integration supplies: its marketing name and version, readiness,
 * display and its own fetch. A pool starts the adapter by handing it a configuration, and from
 * then on the adapter counts as available. Fetches go through a per-adapter fetch state cache,
 * which either reuses an earlier fetch or calls performNetworkFetch.
 */
package com.fyber.fairbid.mediation.abstr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.mediation.fetch.FetchState;
import app.mediation.fetch.FetchStateCache;

/**
 * The bridge to one ad network, implemented by each network the app integrates.
 */
public abstract class NetworkAdapter {

    /**
     * One cache per adapter instance, so the fetch states of different networks never mix.
     */
    public final FetchStateCache fetchStateCache = new FetchStateCache();

    @Nullable
    public volatile AdapterConfiguration configuration;

    /**
     * The states of a fetch, in order.
     */
    public enum FetchStatus {
        idle,
        fetching,
        ready,
        failed
    }

    public abstract String getMarketingName();

    public abstract String getMarketingVersion();

    public abstract boolean isReady(Constants.AdType adType, String instanceId);

    public abstract AdDisplay show(MediationRequest request, Constants.AdType adType, String instanceId);

    /**
     * The network's own fetch; its future completes with a fill or the failure.
     */
    protected abstract SettableFuture<FetchResult> performNetworkFetch(@NonNull FetchOptions fetchOptions);

    /**
     * Starts the network with what the configuration says of it.
     */
    public void start(@NonNull AdapterConfiguration adapterConfiguration) {
        // A second call replaces the earlier configuration.
        configuration = adapterConfiguration;
    }

    /**
     * Available once started.
     */
    public boolean isAvailable() {
        return configuration != null;
    }

    /**
     * Fetches through the cache: a fetch in flight, or a fill still ready, of the same ad type and
     * instance is reused; anything else starts the network's fetch.
     */
    public SettableFuture<FetchResult> fetch(@NonNull FetchOptions fetchOptions) {
        FetchState fetchState = fetchStateCache.getOrCreate(fetchOptions);
        // Readiness is read now, before the cache decides, and is passed along with the network's
        // own fetch as a method reference.
        return fetchState.start(this::performNetworkFetch,
                isReady(fetchOptions.getAdType(), fetchOptions.getNetworkInstanceId()));
    }
}

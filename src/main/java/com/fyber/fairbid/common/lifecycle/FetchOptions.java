/*
 * Holds the immutable arguments of one adapter fetch: the adapter itself, the ad type, the network
 * instance id and a discard-cache flag. The mediation manager always passes false for the flag.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

/**
 * What one fetch asks of a network: the ad type and instance, and whether a cached fill may serve.
 */
public class FetchOptions {

    private final NetworkAdapter networkAdapter;
    private final Constants.AdType adType;
    private final String networkInstanceId;
    /**
     * True asks the network not to answer from a fill it already holds.
     */
    private final boolean discardCache;

    public FetchOptions(NetworkAdapter networkAdapter, Constants.AdType adType, String networkInstanceId, boolean discardCache) {
        this.networkAdapter = networkAdapter;
        this.adType = adType;
        this.networkInstanceId = networkInstanceId;
        this.discardCache = discardCache;
    }

    public NetworkAdapter getNetworkAdapter() {
        return networkAdapter;
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    public String getNetworkInstanceId() {
        return networkInstanceId;
    }

    public boolean shouldDiscardCache() {
        return discardCache;
    }
}

/*
 * Holds what one network instance returned for a request: the model and adapter that fetched, the
 * fetch result and whether it won, plus optional impression details. The final fields are fixed at
 * construction. The public demand source and impression fields stay open, so the auction can
 * overwrite them after building the result from the exchange's winner entry.
 */
package com.fyber.fairbid.mediation;

import androidx.annotation.Nullable;

import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * What one network instance answered in a waterfall or an auction.
 */
public class NetworkResult {

    private final NetworkModel networkModel;
    private final NetworkAdapter networkAdapter;
    private final FetchResult fetchResult;
    /**
     * For an auction result this is the fetch's success, so a winner whose fetch failed carries
     * false here.
     */
    private final boolean winner;
    public String demandSource;
    @Nullable
    public String impressionId;
    @Nullable
    public String advertiserDomain;
    @Nullable
    public String creativeId;
    @Nullable
    public String campaignId;

    public NetworkResult(NetworkModel networkModel, NetworkAdapter networkAdapter, FetchResult fetchResult, boolean winner) {
        this.networkModel = networkModel;
        this.networkAdapter = networkAdapter;
        this.fetchResult = fetchResult;
        this.winner = winner;
        // The network itself is the demand source unless an exchange names another.
        this.demandSource = networkModel.networkName;
    }

    public NetworkModel getNetworkModel() {
        return networkModel;
    }

    public NetworkAdapter getNetworkAdapter() {
        return networkAdapter;
    }

    public FetchResult getFetchResult() {
        return fetchResult;
    }

    public boolean isWinner() {
        return winner;
    }

    public String getDemandSource() {
        return demandSource;
    }

    @Nullable
    public String getImpressionId() {
        return impressionId;
    }

    @Nullable
    public String getAdvertiserDomain() {
        return advertiserDomain;
    }

    @Nullable
    public String getCreativeId() {
        return creativeId;
    }

    @Nullable
    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public String toString() {
        // Reads the fetch result's success, so the fetch result must be non-null whenever this is
        // printed.
        return "NetworkResult{" + networkModel + ", success=" + fetchResult.isSuccess() + ", winner=" + winner + '}';
    }
}

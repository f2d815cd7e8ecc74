/*
 * Gives a read-only view of one impression: identifiers that may be null, the depth, the net
 * payout as a double, and how accurate that payout is. Only the currency, placement type and price
 * accuracy are declared non-null.
 */
package com.fyber.fairbid.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What is known about one displayed impression. Payouts are in the currency that getCurrency
 * names.
 */
public interface ImpressionData {

    @Nullable
    String getAdvertiserDomain();

    @Nullable
    String getCampaignId();

    @Nullable
    String getCountryCode();

    @Nullable
    String getCreativeId();

    @NonNull
    String getCurrency();

    @Nullable
    String getDemandSource();

    int getImpressionDepth();

    @Nullable
    String getImpressionId();

    /**
     * A plain double with no null form; getPriceAccuracy tells how far it can be relied on.
     */
    double getNetPayout();

    @Nullable
    String getNetworkInstanceId();

    @NonNull
    PlacementType getPlacementType();

    @NonNull
    PriceAccuracy getPriceAccuracy();

    @Nullable
    String getRenderingSdk();

    @Nullable
    String getRenderingSdkVersion();

    /**
     * How the net payout was obtained: not disclosed, estimated, or the price paid in the auction.
     */
    enum PriceAccuracy {
        UNDISCLOSED,
        PREDICTED,
        PROGRAMMATIC
    }
}

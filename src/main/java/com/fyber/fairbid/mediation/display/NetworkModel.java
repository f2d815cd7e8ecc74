/*
 * Describes one network instance of an ad unit, unchanged once built. It offers a test for whether
 * the instance bids and a one-line readable form.
 */
package com.fyber.fairbid.mediation.display;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

/**
 * One network instance of an ad unit: its network, instance id, kind, ad type and ad unit id.
 */
public class NetworkModel {

    @NonNull
    public final String networkName;
    @NonNull
    public final String instanceId;
    public final Kind kind;
    public final Constants.AdType adType;
    public final int adUnitId;

    public NetworkModel(@NonNull String networkName, @NonNull String instanceId, Kind kind, Constants.AdType adType, int adUnitId) {
        this.networkName = networkName;
        this.instanceId = instanceId;
        this.kind = kind;
        this.adType = adType;
        this.adUnitId = adUnitId;
    }

    /**
     * Impression data reads instance ids of the first two kinds only.
     */
    public enum Kind {
        TRADITIONAL_MEDIATION,
        PROGRAMMATIC_MEDIATION,
        EXCHANGE
    }

    /**
     * True for every kind that bids rather than being ranked by hand.
     */
    public boolean isProgrammatic() {
        // Example: an EXCHANGE model is programmatic, and so is a PROGRAMMATIC_MEDIATION one; only
        // TRADITIONAL_MEDIATION answers false.
        return kind != Kind.TRADITIONAL_MEDIATION;
    }

    @NonNull
    public String getPlacementId() {
        // The network's placement id is the instance id itself.
        return instanceId;
    }

    @NonNull
    @Override
    public String toString() {
        return "+-- " + networkName + " (instance: " + instanceId + ", " + kind + ", " + adType + ", ad unit: " + adUnitId + ")";
    }
}

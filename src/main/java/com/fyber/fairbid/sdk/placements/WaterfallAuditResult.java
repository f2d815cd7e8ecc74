/*
 * Collects the outcome of one waterfall run. The placement and request are fixed at construction,
 * and the other fields are filled in by callers.
 */
package com.fyber.fairbid.sdk.placements;

import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mediation.response.Placement;

/**
 * One waterfall of a placement: the placement, the request, an error, every network's result, the
 * selected winner, the mediation winner, what the exchange answered and the request time.
 */
public class WaterfallAuditResult {

    public final Placement placement;
    public final MediationRequest request;
    @Nullable
    public Throwable error;
    /**
     * The list reference is final, but the list starts empty and callers add to its contents.
     */
    public final List<NetworkResult> networkResults = new ArrayList<>();
    @Nullable
    public NetworkResult selectedWinner;
    @Nullable
    public NetworkResult mediationWinner;
    @Nullable
    public JSONObject auctionData;
    /**
     * Zero until set.
     */
    public long requestTime;

    public WaterfallAuditResult(Placement placement, MediationRequest request) {
        this.placement = placement;
        this.request = request;
    }

    /**
     * True when a winner is selected.
     */
    public boolean hasWinner() {
        // Only the selected winner counts, so a mediation winner alone answers false.
        return selectedWinner != null;
    }

    public enum EventType {
        ERROR,
        FILL,
        NO_FILL
    }
}

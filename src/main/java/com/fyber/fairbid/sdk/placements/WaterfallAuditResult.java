package com.fyber.fairbid.sdk.placements;

import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mediation.response.Placement;

/**
 * One waterfall of a placement: a the placement, b the request, c an error, d every network's
 * result, e the selected winner, f the mediation winner, g what the exchange answered, h the
 * request time.
 */
public class WaterfallAuditResult {

    public final Placement a;
    public final MediationRequest b;
    @Nullable
    public Throwable c;
    public final List<NetworkResult> d = new ArrayList<>();
    @Nullable
    public NetworkResult e;
    @Nullable
    public NetworkResult f;
    @Nullable
    public JSONObject g;
    public long h;

    public WaterfallAuditResult(Placement a, MediationRequest b) {
        this.a = a;
        this.b = b;
    }

    /**
     * True when a winner is selected.
     */
    public boolean d() {
        return e != null;
    }

    public enum a_2 {
        ERROR,
        FILL,
        NO_FILL
    }
}

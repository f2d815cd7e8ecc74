package com.fyber.fairbid.mediation.display;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

/**
 * One network instance of an ad unit: network name a, instance id b, kind c, ad type g and ad unit
 * id h.
 */
public class NetworkModel {

    @NonNull
    public final String a;
    @NonNull
    public final String b;
    public final a_2 c;
    public final Constants.AdType g;
    public final int h;

    public NetworkModel(@NonNull String a, @NonNull String b, a_2 c, Constants.AdType g, int h) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.g = g;
        this.h = h;
    }

    /**
     * The order matters: impression data reads instance ids of the first two kinds only.
     */
    public enum a_2 {
        TRADITIONAL_MEDIATION,
        PROGRAMMATIC_MEDIATION,
        EXCHANGE
    }

    /**
     * True for every kind that bids rather than being ranked by hand.
     */
    public boolean b() {
        return c != a_2.TRADITIONAL_MEDIATION;
    }

    @NonNull
    public String getPlacementId() {
        return b;
    }

    @NonNull
    @Override
    public String toString() {
        return "+-- " + a + " (instance: " + b + ", " + c + ", " + g + ", ad unit: " + h + ")";
    }
}

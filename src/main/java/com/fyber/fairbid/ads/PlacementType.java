/*
 * Lists the placement kinds, each with a lowercase type name that AdType.fromPlacementType matches
 * without regard to case.
 */
package com.fyber.fairbid.ads;

import androidx.annotation.NonNull;

/**
 * The kinds of placement, each with the name it has in the configuration and in events.
 */
public enum PlacementType {
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    BANNER("banner");

    @NonNull
    public final String typeName;

    PlacementType(@NonNull String typeName) {
        this.typeName = typeName;
    }
}

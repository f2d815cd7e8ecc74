/*
 * Holds process-wide session values fixed when the class loads, and the ad types, each linked to
 * its placement type except UNKNOWN.
 */
package com.fyber.fairbid.internal;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.PlacementType;

import java.util.UUID;

/**
 * Ad types and the identity of this SDK session.
 */
public final class Constants {

    // One id and start time per process, read by every analytics event.
    private static final String SDK_SESSION_ID = UUID.randomUUID().toString();
    /**
     * Taken at class load, so it marks the first use of this class rather than the start of the
     * process.
     */
    private static final long SDK_SESSION_START_TIMESTAMP = System.currentTimeMillis();

    private Constants() {
    }

    public static String getSdkSessionId() {
        return SDK_SESSION_ID;
    }

    public static long getSdkSessionStartTimestamp() {
        return SDK_SESSION_START_TIMESTAMP;
    }

    public enum AdType {
        UNKNOWN(null),
        INTERSTITIAL(PlacementType.INTERSTITIAL),
        REWARDED(PlacementType.REWARDED),
        BANNER(PlacementType.BANNER);

        @Nullable
        private final PlacementType placementType;

        AdType(@Nullable PlacementType placementType) {
            this.placementType = placementType;
        }

        @Nullable
        public PlacementType getPlacementType() {
            return placementType;
        }

        /**
         * Matches the placement's "type" against each type name, ignoring case; anything else is
         * UNKNOWN.
         */
        public static AdType fromPlacementType(@Nullable String typeName) {
            // UNKNOWN is skipped because its placement type is null, and a null name never matches
            // since equalsIgnoreCase(null) is false. For example, "Banner" gives BANNER and
            // "video" gives UNKNOWN.
            for (AdType adType : values()) {
                if (adType.placementType != null && adType.placementType.typeName.equalsIgnoreCase(typeName)) {
                    return adType;
                }
            }
            return UNKNOWN;
        }
    }
}

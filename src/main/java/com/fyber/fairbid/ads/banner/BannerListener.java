/*
 * Callbacks for one banner placement, each keyed by the placement id; errors carry a BannerError.
 */
package com.fyber.fairbid.ads.banner;

import androidx.annotation.NonNull;

/**
 * Told about a banner placement's load, clicks and errors, on the main thread.
 */
public interface BannerListener {

    void onLoad(@NonNull String placementId);

    void onClick(@NonNull String placementId);

    void onError(@NonNull String placementId, @NonNull BannerError error);
}

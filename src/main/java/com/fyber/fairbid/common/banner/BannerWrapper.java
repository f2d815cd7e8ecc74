/*
 * The interface a network's banner implements so the caller can show, size, refresh and release it
 * without knowing which network it comes from.
 */
package com.fyber.fairbid.common.banner;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * A network's banner as the banner view sees it: its view, its size, and how to release it.
 */
public interface BannerWrapper {

    // Null when the network has no view to show.
    @Nullable
    View getRealBannerView();

    int getAdWidth();

    int getAdHeight();

    // Releases the banner. The result tells whether that worked.
    boolean destroyBanner(boolean destroy);

    /**
     * The listener is given the banner's new width and height.
     */
    void setSizeChangeListener(@Nullable OnSizeChangeListener listener);

    // False while the banner must not be replaced, for example while it is expanded.
    boolean canRefresh();

    interface OnSizeChangeListener {
        void onSizeChange(int width, int height);
    }
}

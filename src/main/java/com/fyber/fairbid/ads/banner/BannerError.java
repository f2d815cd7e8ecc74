/*
 * An error reported to a banner listener, pairing an optional message with its failure kind.
 */
package com.fyber.fairbid.ads.banner;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * Why a banner could not be loaded: a message and the kind of failure.
 */
public interface BannerError {

    @Nullable
    String getErrorMessage();

    RequestFailure getFailure();
}

/*
 * Holds either a banner wrapper or an error, never both, as set by its two constructors. Success
 * means only that there is no error, and the getters return null for whichever side is absent.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;

/**
 * The outcome of a display: the shown banner, or an error.
 */
public class DisplayResult {

    /**
     * One instance shared by every display that times out; all its fields are final.
     */
    public static final DisplayResult TIMEOUT = new DisplayResult(
            new Error(ErrorType.TIMEOUT, "The ad was not displayed in time", RequestFailure.TIMEOUT));

    @Nullable
    public final BannerWrapper bannerWrapper;
    @Nullable
    public final Error error;

    /**
     * A null wrapper still counts as a success, just with no banner.
     */
    public DisplayResult(@Nullable BannerWrapper bannerWrapper) {
        this.bannerWrapper = bannerWrapper;
        this.error = null;
    }

    /**
     * Error here is the nested class below, not java.lang.Error.
     */
    public DisplayResult(Error error) {
        this.bannerWrapper = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    @Nullable
    public BannerWrapper getBannerWrapper() {
        return bannerWrapper;
    }

    @Nullable
    public String getErrorMessage() {
        return error != null ? error.message : null;
    }

    @Nullable
    public RequestFailure getFetchFailure() {
        return error != null ? error.requestFailure : null;
    }

    public enum ErrorType {
        REQUEST_ERROR,
        TIMEOUT
    }

    public static class Error {
        public final ErrorType errorType;
        public final String message;
        public final RequestFailure requestFailure;

        public Error(ErrorType errorType, String message, RequestFailure requestFailure) {
            this.errorType = errorType;
            this.message = message;
            this.requestFailure = requestFailure;
        }
    }
}

/*
 * A null failure means success, so SUCCESS and any new FetchResult(null) behave the same;
 * otherwise the failure says why.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * A fill, or the failure of a network's fetch.
 */
public class FetchResult {

    public static final FetchResult SUCCESS = new FetchResult(null);

    @Nullable
    private final RequestFailure fetchFailure;

    public FetchResult(@Nullable RequestFailure fetchFailure) {
        this.fetchFailure = fetchFailure;
    }

    public boolean isSuccess() {
        return fetchFailure == null;
    }

    @Nullable
    public RequestFailure getFetchFailure() {
        return fetchFailure;
    }
}

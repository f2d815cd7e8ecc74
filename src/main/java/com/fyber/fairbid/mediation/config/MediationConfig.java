/*
 * Holds the current parsed configuration for readers on any thread, and a future for waiting on
 * the first one.
 */
package com.fyber.fairbid.mediation.config;

import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import mediation.response.MediateResponseParser;

/**
 * The latest parsed configuration. firstResponse completes with the first one once its adapters
 * are started, so requests made before it arrives can wait for it.
 */
public class MediationConfig {

    public final SettableFuture<MediateResponseParser> firstResponse = SettableFuture.create();
    @Nullable
    private volatile MediateResponseParser mediateResponseParser;

    @Nullable
    public MediateResponseParser getMediateResponseParser() {
        return mediateResponseParser;
    }

    public void setMediateResponseParser(MediateResponseParser parser) {
        mediateResponseParser = parser;
    }
}

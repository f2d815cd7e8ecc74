/*
 * Keeps the application context, never the context passed in, together with the activity tracker,
 * so holding this object does not keep an activity alive.
 */
package com.fyber.fairbid.internal;

import android.content.Context;

import app.sdk.core.runtime.common.ActivityTracker;

/**
 * The application context and the tracker of its activities, kept from the start.
 */
public class ContextReference {

    public final Context app;
    public final ActivityTracker activityTracker;

    public ContextReference(Context context, ActivityTracker activityTracker) {
        this.app = context.getApplicationContext();
        this.activityTracker = activityTracker;
    }

    public Context getApp() {
        return app;
    }
}

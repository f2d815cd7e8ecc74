/*
 * Counts resumed activities from the lifecycle callbacks and maps the count onto a pause signal:
 * the first resume resumes it, and the last pause pauses it. Only the resume and pause callbacks
 * matter; the others do nothing.
 */
package app.sdk.core.runtime.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.PauseSignal;

/**
 * Follows the app's activities once registered for the Application's activity callbacks. It is
 * paused while no activity is resumed, which is also how it starts.
 */
public class ActivityTracker extends PauseSignal implements Application.ActivityLifecycleCallbacks {

    private int resumedActivities = 0;

    public ActivityTracker() {
        super("Activity tracker");
        // A new PauseSignal is not paused, so this call is what makes the tracker start paused.
        pause();
    }

    @Override
    public synchronized void onActivityResumed(@NonNull Activity activity) {
        resumedActivities++;
        resume();
    }

    @Override
    public synchronized void onActivityPaused(@NonNull Activity activity) {
        // Clamped at 0, so a pause whose resume was never counted, such as one for an activity
        // already resumed at registration, leaves 0 rather than -1.
        resumedActivities = Math.max(0, resumedActivities - 1);
        if (resumedActivities == 0) {
            pause();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}

/*
 * Checks for a display cutout through an Activity's window. The decor view's root window insets
 * are read on every call and nothing is cached, so the result reflects the window at the moment of
 * the call.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

/**
 * Tells whether the screen has a notch, as seen by an activity's window.
 */
public final class DisplayCutoutChecker {

    private DisplayCutoutChecker() {
    }

    // True only for an Activity whose decor view has root window insets with a display cutout
    // (API 28+). Any other context, or a window not attached yet, gives false.
    public static boolean hasNotch(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !(context instanceof Activity)) {
            return false;
        }
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}

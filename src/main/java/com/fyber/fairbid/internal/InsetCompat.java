/*
 * Guards window and inset calls by API level. The cutout check is false below API 28, and both
 * insets are 0 below API 23 or when the view has no root insets.
 */
package com.fyber.fairbid.internal;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * Cutout mode and system window insets, where the running Android version has them.
 */
public final class InsetCompat {

    private InsetCompat() {
    }

    // True when the window lays its content out into the cutout along the short edges (API 28+).
    public static boolean isLayoutInDisplayCutoutShortEdges(@NonNull Window window) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && window.getAttributes().layoutInDisplayCutoutMode
                == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    // 0 when the view has no root window insets, as before it is attached.
    public static int getTopInset(@NonNull View view) {
        WindowInsets insets = rootWindowInsets(view);
        // The top system window inset of the root window, in pixels.
        return insets == null ? 0 : insets.getSystemWindowInsetTop();
    }

    public static int getBottomInset(@NonNull View view) {
        WindowInsets insets = rootWindowInsets(view);
        // Follows the same rules as getTopInset, using the bottom system window inset.
        return insets == null ? 0 : insets.getSystemWindowInsetBottom();
    }

    // Root window insets exist from API 23.
    private static WindowInsets rootWindowInsets(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return view.getRootWindowInsets();
    }
}

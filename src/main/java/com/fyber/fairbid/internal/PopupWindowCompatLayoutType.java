/*
 * Passes the given window layout type straight to the popup's setWindowLayoutType, with no version
 * check or change.
 */
package com.fyber.fairbid.internal;

import android.widget.PopupWindow;

import androidx.annotation.NonNull;

/**
 * Sets the window type of a popup, which decides the layer its window is shown in.
 */
public final class PopupWindowCompatLayoutType {

    private PopupWindowCompatLayoutType() {
    }

    public static void setWindowLayoutType(@NonNull PopupWindow popupWindow, int layoutType) {
        popupWindow.setWindowLayoutType(layoutType);
    }
}

/*
 * Shows a banner in a PopupWindow anchored to the activity's decor root view and keeps it pinned
 * to the top or bottom edge. attach records the activity and notch height, then either reshows an
 * existing popup or sets showPending; onReady builds the popup while pending, picks its window
 * layer and calls showPopup. showPopup hooks decorLayoutListener onto the popup's parent. The
 * first laid-out width there registers this object for decor layout changes and dismissal and
 * forces updateWidth. Later decor width changes refresh the insets and the width, and onDismiss
 * unhooks the decor listener again.
 */
package app.banner.host;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.CreativeSize;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.internal.InsetCompat;
import com.fyber.fairbid.internal.PopupWindowCompatLayoutType;
import com.fyber.fairbid.internal.Utils;

import app.device.DisplayCutoutChecker;

public class PopupBannerPresenter implements BannerAttachStrategy, View.OnLayoutChangeListener, PopupWindow.OnDismissListener, BannerWrapper.OnSizeChangeListener {

    public final BannerView banner;
    public final BannerOptions config;
    /**
     * Set by attach when no popup exists yet. onReady builds and shows the popup only while this
     * is true, and detach clears it so a later onReady does nothing.
     */
    public boolean showPending = false;
    public boolean matchParentHeight = false;
    public Activity activity;
    public PopupWindow popupWindow;
    public int bottomInset = 0;
    public int topInset = 0;
    /**
     * Captured in onReady and reapplied to the popup content by onSizeChange.
     */
    public int systemUiFlags = 0;
    /**
     * Minus one means no notch was detected. Zero or more is the reported notch height, and it is
     * also zero when the lookup fails. calculateYOffset, onReady and updateWidth branch on this
     * sign.
     */
    public int notchHeight = 0;

    public PopupBannerPresenter(@NonNull BannerView banner, BannerOptions config) {
        this.banner = banner;
        this.config = config;
    }

    @Override
    public void attach(BannerView banner, Activity activity) {
        this.activity = activity;

        if (DisplayCutoutChecker.hasNotch(banner.getContext())) {
            // Huawei devices report the notch size through a vendor utility class
            int[] notchSize = {0, 0};
            // Any failure, such as a missing class or method, is swallowed and leaves {0, 0}, so
            // notchHeight becomes 0 rather than the -1 no-notch marker.
            try {
                Class<?> notchSizeUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
                notchSize = (int[]) notchSizeUtil.getMethod("getNotchSize").invoke(notchSizeUtil);
            } catch (Throwable ignored) {
            }
            notchHeight = notchSize[1];
        } else {
            notchHeight = -1;
        }

        // A popup exists only after an earlier onReady, so a repeated attach shows it again at
        // once; otherwise showing waits for onReady.
        if (popupWindow != null) {
            boolean inCutout = InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.getWindow()) || DisplayCutoutChecker.hasNotch(activity);
            showPopup(banner, inCutout);
        } else {
            showPending = true;
        }
    }

    @Override
    public void detach(BannerView banner) {
        showPending = false;
        // Dismissing is skipped when the activity is finishing or no popup was built. Once
        // decorLayoutListener has set the dismiss listener, a dismiss also runs onDismiss.
        boolean canDismiss = activity != null && !activity.isFinishing() && popupWindow != null;
        if (canDismiss) {
            popupWindow.dismiss();
        }
    }

    /**
     * Returns the y offset for showAsDropDown, measured from the anchor's bottom edge, so negative
     * values lift the popup. BOTTOM: a 150 px ad, a 48 px inset and an 80 px portrait notch give
     * -150 - 48 + 80 = -118. Any other gravity: a root height of 2000, an 80 px top inset and an
     * 80 px notch give -2000 + 80 - 80 = -2000.
     */
    public final int calculateYOffset(BannerView banner) {

        int rootWindowHeight = getRootHeight();
        int rootWindowWidth = getRootWidth();

        int notchOffset = 0;
        // Equal height and width counts as landscape, so no notch offset is applied in that case.
        if (rootWindowHeight > rootWindowWidth) { // portrait orientation only
            notchOffset = notchHeight < 0 ? 0 : Math.max(0, notchHeight);
        }

        if (config.gravity == Gravity.BOTTOM) {
            int adHeight;
            // After onSizeChange reports a MATCH_PARENT height, the ad counts as the full root
            // height. Otherwise the configured creative size takes priority over the banner's own
            // height, and a non-positive result falls back to 50 dp.
            if (matchParentHeight) {
                adHeight = getRootHeight();
            } else {
                CreativeSize creativeSize = config.creativeSize;
                adHeight = creativeSize == null ? banner.getAdHeight() : creativeSize.getHeight();
                if (adHeight <= 0) {
                    adHeight = Utils.dpToPx(activity, 50);
                }
            }

            return -adHeight - bottomInset + notchOffset;

        } else { // TOP
            return -rootWindowHeight + topInset - notchOffset;
        }

    }

    /**
     * Prefers the parent of the popup's content view when it is a ViewGroup, which exists only
     * once the popup is shown. Otherwise it uses the banner's root view, and it returns null when
     * neither is a ViewGroup.
     */
    public final ViewGroup findContentParent(BannerView banner) {
        return popupWindow != null && popupWindow.getContentView() != null && popupWindow.getContentView().getParent() != null && popupWindow.getContentView().getParent() instanceof ViewGroup ? (ViewGroup) popupWindow.getContentView().getParent() : banner.getRootView() instanceof ViewGroup ? (ViewGroup) banner.getRootView() : null;
    }

    /**
     * Called only after decorLayoutListener has set this as dismiss listener; a missing activity,
     * window or decor view skips the removal.
     */
    @Override
    public void onDismiss() {
        //Removal of the layout listener from the activity root view listeners
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            return;
        }
        activity.getWindow().getDecorView().removeOnLayoutChangeListener(this);
    }

    /**
     * Registered on the decor view by decorLayoutListener. Only a width change, for example a
     * rotation, repositions the popup. Insets are re-read when the window lays out into short-edge
     * cutouts, and updateWidth reuses the popup's current width. Every layout while the popup is
     * showing also calls banner.updateVisibility.
     */
    @Override
    public void onLayoutChange(@NonNull View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (popupWindow.isShowing()) {
            boolean widthChanged = (oldRight - oldLeft) != (right - left);
            if (widthChanged) {
                if ((activity != null && InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.getWindow()))) {
                    bottomInset = InsetCompat.getBottomInset(getDecorRootView());
                    topInset = InsetCompat.getTopInset(getDecorRootView());
                }
                updateWidth(popupWindow.getWidth());
            }
            banner.updateVisibility(2000);
        }
    }

    @Override
    public void onSizeChange(int widthChange, int heightChange) {
        // Only a MATCH_PARENT height switches calculateYOffset to the full root height; any other
        // value switches it back.
        matchParentHeight = (heightChange == ViewGroup.LayoutParams.MATCH_PARENT);
        // in case of creative adjustment do popup reorganization
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.getContentView().setSystemUiVisibility(systemUiFlags); // restore the host window's system UI visibility
            // decorLayoutListener removed itself after its last run, so it is added again here.
            // The next layout that has a width then calls updateWidth with the new size.
            ViewGroup contentParentView = findContentParent(banner);
            if (contentParentView != null) {
                contentParentView.setId(android.R.id.content);
                contentParentView.addOnLayoutChangeListener(decorLayoutListener);
            }
        }
    }

    /**
     * Width of the decor root view, falling back to Utils.getScreenWidth when the activity,
     * window, decor view or root view is null. getRootHeight mirrors this for height.
     */
    public final int getRootWidth() {
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null || activity.getWindow().getDecorView().getRootView() == null) {
            return Utils.getScreenWidth(activity);
        }
        return activity.getWindow().getDecorView().getRootView().getWidth();
    }

    /**
     * This method has no null checks, so it must only be used after attach has stored an activity
     * that has a window.
     */
    public final View getDecorRootView() {
        return activity.getWindow().getDecorView().getRootView();
    }

    @Override
    public void onReady(BannerView banner) {
        // Bails out unless attach asked for a show, the banner is not destroyed and no popup is
        // currently showing. A popup that exists but is hidden is replaced by a new one.
        if (!showPending || banner.destroyed.get() || (popupWindow != null && popupWindow.isShowing())) {
            return;
        }
        popupWindow = new PopupWindow(banner, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        banner.setOnSizeChangeListener(this);

        // Style 0 turns off the enter and exit animations.
        popupWindow.setAnimationStyle(0);

        // Without a notch the decor view's live flags are copied; with one, the flags from the
        // window's layout attributes are used.
        systemUiFlags = (notchHeight < 0) ? activity.getWindow().getDecorView().getSystemUiVisibility() : activity.getWindow().getAttributes().systemUiVisibility;
        popupWindow.getContentView().setSystemUiVisibility(systemUiFlags);

        boolean inCutout = InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.getWindow()) || DisplayCutoutChecker.hasNotch(activity);
        int overlappingLayer = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;

        // With a cutout or notch, the insets used by calculateYOffset are read and the sub-panel
        // layer is kept. Otherwise, on Android P and later, the attached-dialog layer is used and
        // the insets are left as they are.
        if (inCutout) {
            bottomInset = InsetCompat.getBottomInset(getDecorRootView());
            topInset = InsetCompat.getTopInset(getDecorRootView());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                overlappingLayer = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            }
        }

        PopupWindowCompatLayoutType.setWindowLayoutType(popupWindow, overlappingLayer);

        showPopup(banner, inCutout);

        showPending = false;
    }

    public final void showPopup(BannerView banner, boolean inCutout) {
        // The offset uses the heights known right now; updateWidth recomputes it once the popup's
        // width is known.
        int delta = calculateYOffset(banner);
        popupWindow.setTouchable(true);
        if (inCutout) {
            // on notched screens, we will use the whole width
            popupWindow.setClippingEnabled(false);
        }

        // The showAsDropDown overload that takes a gravity exists from API 19; older devices use
        // the form without gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupWindow.showAsDropDown(getDecorRootView(), 0, delta, Gravity.CENTER);
        } else {
            popupWindow.showAsDropDown(getDecorRootView(), 0, delta);
        }

        ViewGroup contentParentView = findContentParent(banner);
        if (contentParentView != null) {
            contentParentView.setId(android.R.id.content);
            contentParentView.addOnLayoutChangeListener(decorLayoutListener);
        }
    }

    /**
     * Centres the popup horizontally at the given width and reapplies the vertical offset. For
     * example, a root of 1080 px and a width of 720 px give left = (1080 - 720) / 2 = 180, and a
     * width of 0 or less gives left 0. Passing -1 as the height to update keeps the current popup
     * height.
     */
    public final void updateWidth(int width) {
        int delta = calculateYOffset(banner);
        int left = width > 0 ? (getRootWidth() - width) / 2 : 0;

        boolean canUpdate = activity != null && !activity.isFinishing() && popupWindow != null;
        if (canUpdate) {
            // re-set clipping ability
            if (notchHeight >= 0) {
                // This applies whenever a notch was detected, including a reported size of 0.
                // Without a notch, clipping stays as showPopup left it.
                popupWindow.setClippingEnabled(false);
            }

            popupWindow.update(getDecorRootView(), left, delta, width, -1);
        }
    }

    /**
     * Uses the same fallback as getRootWidth. Before the first layout the root view can report 0,
     * and calculateYOffset uses that value as it is.
     */
    public final int getRootHeight() {
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null || activity.getWindow().getDecorView().getRootView() == null) {
            return Utils.getScreenHeight(activity);
        }
        return activity.getWindow().getDecorView().getRootView().getHeight();
    }

    // used in 2 spots (host view and hierarchy (content) root view)
    public View.OnLayoutChangeListener decorLayoutListener = new View.OnLayoutChangeListener() {
        // Runs on the popup's parent after showPopup or onSizeChange. Layouts with zero width are
        // ignored and the listener stays attached; once a real width arrives it removes itself, so
        // its setup runs once per hook.
        @Override
        public void onLayoutChange(@NonNull View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // finds one time initialized popup view parent
            if (v.getWidth() > 0) {
                v.removeOnLayoutChangeListener(this);

                // The parent's laid-out width becomes the popup width passed to updateWidth.
                final int width = v.getWidth();

                boolean canAssignListener = activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null;
                if (canAssignListener) {
                    //Listen to decor layout changes to reposition the popup
                    activity.getWindow().getDecorView().addOnLayoutChangeListener(PopupBannerPresenter.this);

                    //Listen to popup dismiss and remove our layout listener
                    popupWindow.setOnDismissListener(PopupBannerPresenter.this);

                    //Force the first update
                    updateWidth(width);
                }
            }

        }
    };
}

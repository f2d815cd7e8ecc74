/*
 * Places a banner over an activity's content and moves it again whenever the activity's decor view
 * changes width. attach holds the activity weakly, registers this object as a layout listener on
 * the decor view, and adds the banner with wrap-content params. onLayoutChange unregisters,
 * removes the banner and calls attach again, which registers anew. detach removes the banner and,
 * if the activity is still reachable, the listener.
 */
package app.banner.host;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.fyber.fairbid.internal.InsetCompat;

import java.lang.ref.WeakReference;

public class ActivityAttacher implements BannerAttachStrategy, View.OnLayoutChangeListener {
    /**
     * Held weakly so the activity is not kept alive by this object; attach sets it.
     */
    public WeakReference<Activity> activityRef;
    public final BannerView bannerView;
    public final BannerOptions options;

    public ActivityAttacher(BannerView bannerView, BannerOptions options) {
        this.bannerView = bannerView;
        this.options = options;
    }

    @Override
    public void onReady(BannerView bannerView) {

    }

    @Override
    public void attach(BannerView bannerView, Activity activity) {
        activityRef = new WeakReference<>(activity);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Example: the default BOTTOM gravity ORed with CENTER_HORIZONTAL pins the banner to the
        // bottom centre.
        layoutParams.gravity = options.gravity | Gravity.CENTER_HORIZONTAL;
        boolean shouldLayoutUnderCutout = InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.getWindow());
        activity.getWindow().getDecorView().addOnLayoutChangeListener(this);
        // This is an equality test, not a flag test, so TOP combined with START skips the margin,
        // as does a false window check.
        if (shouldLayoutUnderCutout && options.gravity == Gravity.TOP) {
            int inset = InsetCompat.getTopInset(activity.getWindow().getDecorView().getRootView());
            layoutParams.setMargins(0, inset, 0, 0);
        }
        activity.addContentView(bannerView, layoutParams);
    }

    @Override
    public void detach(BannerView bannerView) {
        ViewParent viewParent = bannerView.getParent();
        // The removal and the listener cleanup both run only while the banner has a parent.
        if (viewParent != null) {
            ((ViewManager) viewParent).removeView(bannerView);
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.getWindow().getDecorView().removeOnLayoutChangeListener(this);
            }
        }
    }

    @Override
    public void onLayoutChange(View v,
                               int left,
                               int top,
                               int right,
                               int bottom,
                               int oldLeft,
                               int oldTop,
                               int oldRight,
                               int oldBottom) {
        // Only width changes re-attach. A right edge going from 1080 to 2340 with left 0
        // re-attaches, but a change in height alone does nothing.
        int oldWidth = oldRight - oldLeft;
        int newWidth = right - left;
        if (oldWidth != newWidth) {
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.getWindow().getDecorView().removeOnLayoutChangeListener(this);
            }
            // The parent must be a ViewGroup. Re-attaching recomputes the params and the top
            // inset.
            ViewGroup container = (ViewGroup) bannerView.getParent();
            container.removeView(bannerView);
            attach(bannerView, activityRef.get());
        }
    }
}

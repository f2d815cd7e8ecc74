/*
 * Places a banner inside a host ViewGroup given at construction: attach adds it to that container,
 * and detach removes it from whatever parent it has at that moment.
 */
package app.banner.host;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class BannerContainerPresenter implements BannerAttachStrategy {

    public ViewGroup container;

    public BannerContainerPresenter(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void onReady(BannerView banner) {
    }

    @Override
    public void attach(BannerView banner, Activity activity) {
        // The banner fills the container in both directions and is centred horizontally within it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        container.addView(banner, params);
    }

    @Override
    public void detach(BannerView banner) {
        // The current parent need not be the container; a banner without a parent is left alone,
        // so calling detach twice does no harm.
        ViewParent viewParent = banner.getParent();
        if (viewParent != null) {
            ((ViewManager) viewParent).removeView(banner);
        }
    }

}

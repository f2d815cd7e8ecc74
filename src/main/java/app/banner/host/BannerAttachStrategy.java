/*
 * Contract for putting a banner into an activity and taking it out.
 */
package app.banner.host;

import android.app.Activity;

public interface BannerAttachStrategy {
    void onReady(BannerView bannerView);

    void attach(BannerView bannerView, Activity activity);

    void detach(BannerView bannerView);
}

/*
 * Each callback stores the banner it received in lastBanner and appends one tag to calls, so a
 * test can check both the order of callbacks and which banner fired; only the error callback sets
 * lastError, and later callbacks never clear it.
 */
package app.banner.test;

import android.app.Activity;

import app.banner.host.BannerView;
import com.fyber.fairbid.ads.banner.BannerError;

import java.util.ArrayList;
import java.util.List;

/** Host activity for banners declared in layouts: records the calls the banner makes by reflection. */
public class TestActivity extends Activity {
    public final List<String> calls = new ArrayList<>();
    public BannerView lastBanner;
    public BannerError lastError;

    public void onBannerLoaded(BannerView banner) {
        lastBanner = banner;
        calls.add("loaded");
    }

    public void onBannerError(BannerView banner, BannerError error) {
        lastBanner = banner;
        lastError = error;
        calls.add("error");
    }

    public void onBannerClick(BannerView banner) {
        lastBanner = banner;
        calls.add("click");
    }
}

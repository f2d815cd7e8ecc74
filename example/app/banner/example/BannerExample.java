/*
 * Starts MediationManager against a StandInServer with two StandInAdNetwork instances, puts a
 * BannerView for placement 4 into a fresh activity, loads it, and records every listener callback
 * into one StringBuilder. The main looper is pumped until a callback arrives or the wait runs out.
 * The callbacks heard and the view that the BannerView then holds are printed. The server is
 * closed when the try block ends, after the printing.
 */
package app.banner.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.mediation.MediationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.banner.host.BannerView;
import standin.StandInAdNetwork;
import standin.StandInServer;

/**
 * An app that shows a banner: it starts the library against the stand-in server with the
 * stand-in networks, then loads banner placement 4 into a BannerView of its activity.
 * Run with: mvn -B test -Dtest=BannerExample
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

    @Test
    public void showBanner() throws Exception {
        // All setup and waiting happens inside the try, so the server stays open for the whole
        // load and is closed even when the test throws.
        try (StandInServer server = new StandInServer(0, "src/test/resources/mediate.json")) {
            MediationManager.getInstance().start(RuntimeEnvironment.getApplication(), server.url(),
                    new StandInAdNetwork("Alpha", Color.RED), new StandInAdNetwork("Beta", Color.BLUE));

            // setup() drives the Robolectric activity through creation and resume, so it has a
            // window before the BannerView is added to it.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout content = new FrameLayout(activity);
            activity.setContentView(content);
            BannerView bannerView = new BannerView(activity, 4);
            content.addView(bannerView);
            // Each callback appends here, and the wait loop below ends as soon as the builder is
            // no longer empty.
            StringBuilder heard = new StringBuilder();
            // The listener is set before load is called, so a callback fired during the load is
            // not missed.
            bannerView.bannerListener = new BannerListener() {
                @Override
                public void onLoad(String placementId) {
                    heard.append("onLoad(").append(placementId).append(")");
                }

                @Override
                public void onClick(String placementId) {
                    heard.append("onClick(").append(placementId).append(")");
                }

                @Override
                public void onError(String placementId, BannerError error) {
                    heard.append("onError(").append(placementId).append(", ").append(error.getFailure()).append(")");
                }
            };
            bannerView.load(4, true);

            // Runs at most 1500 rounds. Each round idles the Robolectric main looper, so posted
            // main-thread work such as the listener calls runs, then sleeps 20 ms to let
            // background threads progress. 1500 x 20 ms gives about 30 s of sleeping before giving
            // up.
            for (int i = 0; i < 1500 && heard.length() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("Listener heard: " + heard);
            // The banner, when one was shown, is read as the first child of the BannerView; with
            // no child, "nothing" is printed.
            View banner = bannerView.getChildCount() > 0 ? bannerView.getChildAt(0) : null;
            System.out.println("BannerView holds: " + (banner == null ? "nothing"
                    : banner.getClass().getSimpleName() + " of " + banner.getLayoutParams().width
                    + " x " + banner.getLayoutParams().height + " px"));
        }
    }
}

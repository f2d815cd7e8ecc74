package app.banner.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.FrameLayout;

import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.banner.host.BannerView;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

    private StandInServer server;
    private TestActivity activity;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Harness.start();
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private BannerView load(int placementId) {
        BannerView bannerView = new BannerView(activity, placementId);
        activity.setContentView(new FrameLayout(activity));
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(bannerView);
        bannerView.bannerListener = new BannerListener() {
            @Override
            public void onLoad(String placementId) {
                heard.add("load " + placementId);
            }

            @Override
            public void onClick(String placementId) {
                heard.add("click " + placementId);
            }

            @Override
            public void onError(String placementId, BannerError error) {
                heard.add("error " + placementId + " " + error.getFailure());
            }
        };
        bannerView.load(placementId, true);
        return bannerView;
    }

    @Test
    public void loadShowsTheWinnersBannerInsideTheView() throws Exception {
        BannerView bannerView = load(4);
        Harness.await(() -> !heard.isEmpty() && bannerView.getChildCount() == 1);
        assertEquals("[load 4]", heard.toString());
        assertSame(bannerView.bannerWrapper.getRealBannerView(), bannerView.getChildAt(0));
        assertEquals(320, bannerView.getChildAt(0).getLayoutParams().width);
        assertEquals(50, bannerView.getAdHeight());
    }
}

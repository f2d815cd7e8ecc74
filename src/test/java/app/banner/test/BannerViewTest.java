/*
 * Drives BannerView end to end under Robolectric against the StandInServer and the two
 * StandInAdNetwork instances that Harness starts. It checks listener events, displayed children,
 * timeouts, refresh and destroy. Each test builds its banner through load, which puts the banner
 * in the content frame and records every listener call as a string in heard, so assertions compare
 * the event order as text. Asynchronous results are awaited through Harness.await, which keeps the
 * main looper running. tearDown destroys the last loaded view and closes the server. Some tests
 * swap MediationManager's config or adapter pool to force a timeout or an empty fill.
 */
package app.banner.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.request.MediationRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.banner.host.BannerView;
import app.sdk.core.refresh.RefreshScheduler;
import standin.StandInAdNetwork;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

    private StandInServer server;
    private ActivityController<TestActivity> controller;
    private TestActivity activity;
    private BannerView view;
    /**
     * Copy-on-write, so await conditions read a consistent snapshot while callbacks append.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Harness.start();
        controller = Robolectric.buildActivity(TestActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (view != null) {
            view.destroy();
        }
        server.close();
    }

    private BannerView load(int placementId) {
        // Storing the banner in view as well lets tearDown destroy the most recent one; any
        // earlier banner in the same test is destroyed only by the test itself.
        BannerView bannerView = view = new BannerView(activity, placementId);
        // Replacing the content view first leaves only the newest banner in the content frame.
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

    // Loaded with its banner shown and its refresh prefetch done.
    private static void awaitPrefetch(BannerView v) throws InterruptedException {
        Harness.await(() -> v.getChildCount() == 1 && v.firstDisplayResult.isDone());
    }

    private static BannerWrapper prefetched(BannerView v) throws Exception {
        // The first item of the pair is the prefetched result, and its wrapper is the banner the
        // next refresh shows.
        return v.firstDisplayResult.get().first.getBannerWrapper();
    }

    private static boolean stopped(BannerView v) {
        try {
            // The scheduler's stopped flag is private, so it is read by reflection, and a missing
            // field becomes a test failure.
            Field f = RefreshScheduler.class.getDeclaredField("stopped");
            f.setAccessible(true);
            return f.getBoolean(v.refreshScheduler);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void loadShowsTheWinnersBannerInsideTheView() throws Exception {
        BannerView bannerView = load(4);
        Harness.await(() -> !heard.isEmpty() && bannerView.getChildCount() == 1);
        assertEquals("[load 4]", heard.toString());
        // The child is the winning network's own view, laid out at the 320 px width with a 50 px
        // ad height.
        assertSame(bannerView.bannerWrapper.getRealBannerView(), bannerView.getChildAt(0));
        assertEquals(320, bannerView.getChildAt(0).getLayoutParams().width);
        assertEquals(50, bannerView.getAdHeight());
    }

    @Test
    public void badOrUnknownPlacementGivesItsError() throws Exception {
        load(0);
        load(99);
        // Both placements run at once, so their errors may arrive in either order; hence
        // containsAll.
        Harness.await(() -> heard.size() == 2);
        assertTrue(heard.containsAll(List.of("error 0 CONFIGURATION_ERROR", "error 99 NO_FILL")));
    }

    @Test
    public void aDisplayThatNeverComesTimesOut() throws Exception {
        MediationManager manager = MediationManager.getInstance();
        MediationConfig config = manager.mediationConfig;
        // A fresh MediationConfig has no response parser yet, so the request waits; the old config
        // is kept so its parser can be handed over later.
        manager.mediationConfig = new MediationConfig();
        BannerView v = load(4);
        // The 100 ms timeout is set after load but before the parser arrives.
        v.mediationRequest.setTimeoutMilli(100);
        CountDownLatch firstEvent = new CountDownLatch(1);
        v.mediationRequest.addFirstDisplayEventListener((r, t) -> firstEvent.countDown());
        // Handing over the parser and completing firstResponse lets the waiting request go on to
        // its display.
        manager.mediationConfig.setMediateResponseParser(config.getMediateResponseParser());
        manager.mediationConfig.firstResponse.set(config.getMediateResponseParser());
        // The stand-in posts its display to the main looper, which stays idle until then.
        assertTrue(firstEvent.await(10, TimeUnit.SECONDS));
        Harness.await(() -> !heard.isEmpty());
        assertEquals("[error 4 TIMEOUT]", heard.toString());
        // The timed-out banner leaves the view empty.
        assertEquals(0, v.getChildCount());
    }

    @Test
    public void layoutAttributesReachTheActivity() throws Exception {
        // The banner comes from XML attributes, and its callbacks reach the activity, which
        // records them in calls, lastBanner and lastError.
        activity.setContentView(R.layout.banner_layout);
        BannerView v = view = activity.findViewById(R.id.banner);
        v.load(0, true);
        Harness.await(() -> v.getChildCount() == 1 && !activity.calls.isEmpty());
        v.bannerWrapper.getRealBannerView().performClick();
        Harness.await(() -> activity.calls.size() == 2);
        assertSame(v, activity.lastBanner);
        // No network left: the next banner finds no fill.
        MediationManager.getInstance().adapterPool = new AdapterPool(MediationManager.getInstance().mediationConfig);
        activity.setContentView(R.layout.banner_layout);
        ((BannerView) activity.findViewById(R.id.banner)).load(0, true);
        Harness.await(() -> activity.calls.size() == 3);
        assertEquals("[loaded, click, error]", activity.calls.toString());
        assertEquals("NO_FILL", activity.lastError.getFailure().name());
    }

    @Test
    public void clickOnTheBannerReachesTheListener() throws Exception {
        BannerView v = load(4);
        Harness.await(() -> v.getChildCount() == 1);
        v.getChildAt(0).performClick();
        Harness.await(() -> heard.size() == 2);
        assertEquals("[load 4, click 4]", heard.toString());
    }

    @Test
    public void refreshSwapsTheBannerAfterTheInterval() throws Exception {
        BannerView v = load(3);
        List<String> sizes = new CopyOnWriteArrayList<>();
        v.setOnSizeChangeListener((w, h) -> sizes.add(w + "x" + h));
        awaitPrefetch(v);
        BannerWrapper old = v.bannerWrapper, next = prefetched(v);
        SettableFuture<?> prefetch = v.firstDisplayResult;
        // Sleeping 8 s without idling the looper shows that the prefetch stays untouched while the
        // interval runs; the swap itself is then awaited for up to 15 s.
        Thread.sleep(8000);
        assertSame(prefetch, v.firstDisplayResult);
        Harness.await(15000, () -> v.getChildCount() == 1 && v.getChildAt(0) == next.getRealBannerView());
        // The replaced wrapper has released its view.
        assertNull(old.getRealBannerView());
        ((StandInAdNetwork.Banner) next).resize(300, 250);
        // Resizing the shown banner fires the size listener a second time and lays the child out
        // at the new 300 px width.
        Harness.await(() -> sizes.size() == 2 && v.firstDisplayResult.isDone());
        assertEquals("[320x50, 300x250]", sizes.toString());
        assertEquals(300, next.getRealBannerView().getLayoutParams().width);
    }

    @Test
    public void noRefreshWhileHiddenExpandedOrInBackground() throws Exception {
        BannerView v = load(3);
        awaitPrefetch(v);
        BannerWrapper next = prefetched(v);
        // Any one paused signal keeps the compound signal paused: expanded, visibility and the
        // activity pause each hold it in turn while the others resume.
        v.expandedSignal.pause();
        assertTrue(v.compoundSignal.isPaused());
        // Running the refresh task while paused must not show the prefetched banner yet, as the
        // assertNotSame below checks.
        v.refreshScheduler.task.run();
        v.visibilitySignal.pause();
        v.expandedSignal.resume();
        assertTrue(v.compoundSignal.isPaused());
        controller.pause();
        v.visibilitySignal.resume();
        assertTrue(v.compoundSignal.isPaused());
        // An always-true condition idles the main looper once, so any pending swap would have run.
        Harness.await(() -> true);
        assertNotSame(next, v.bannerWrapper);
        // Resuming the activity lifts the last pause, and the deferred refresh shows the
        // prefetched banner.
        controller.resume();
        Harness.await(() -> v.getChildAt(0) == next.getRealBannerView());
    }

    @Test
    public void failedRefreshesInARowStopRefreshing() throws Exception {
        BannerView v = load(3);
        awaitPrefetch(v);
        // A fresh AdapterPool leaves no networks, so every refresh that follows finds no fill.
        MediationManager.getInstance().adapterPool = new AdapterPool(MediationManager.getInstance().mediationConfig);
        // Two failed refreshes in a row keep the scheduler running; the third one stops it.
        for (int i = 0; i < 2; i++) {
            SettableFuture<?> prefetch = v.firstDisplayResult;
            v.refreshScheduler.task.run();
            Harness.await(() -> v.firstDisplayResult != prefetch && v.firstDisplayResult.isDone());
            assertFalse(stopped(v));
        }
        v.refreshScheduler.task.run();
        Harness.await(() -> stopped(v));
    }

    @Test
    public void destroyReleasesTheBannerAndStopsRefreshing() throws Exception {
        BannerView early = load(4);
        List<BannerWrapper> arrived = new CopyOnWriteArrayList<>();
        // This banner is destroyed before its display arrives, so the wrapper that does arrive
        // must already be released.
        early.mediationRequest.addFirstDisplayEventListener((r, t) -> arrived.add(r.getBannerWrapper()));
        early.destroy();
        Harness.await(() -> !arrived.isEmpty() && arrived.get(0).getRealBannerView() == null);
        BannerView v = load(3);
        awaitPrefetch(v);
        BannerWrapper shown = v.bannerWrapper, next = prefetched(v);
        MediationRequest request = v.mediationRequest;
        // destroy releases both the shown and the prefetched wrapper, cancels the request and
        // stops the scheduler, all without another listener event.
        assertTrue(v.destroy());
        Harness.await(() -> next.getRealBannerView() == null);
        assertTrue(shown.getRealBannerView() == null && request.isCancelled() && stopped(v));
        assertEquals("[load 3]", heard.toString());
        assertEquals(0, early.getChildCount() + v.getChildCount());
        BannerView late = load(3);
        awaitPrefetch(late);
        // Showing the prefetched banner by hand checks that destroy also removes a banner shown
        // this way.
        late.showBanner(prefetched(late), late.firstDisplayResult.get().second, true);
        late.destroy();
        Harness.await(() -> late.getChildCount() == 0);
    }
}

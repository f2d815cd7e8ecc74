/*
 * Drives the MediationManager singleton through whole requests against the server from
 * Harness.start and the Harness.beta network: configuration retry, showing a winner and counting
 * it, no fill and cancellation, display timeout, re-requests for fullscreen placements, reload of
 * stale fills, impression data and per-instance fetch state. Every test assigns server, which
 * tearDown closes. events collects lifecycle events only for the placement passed to listen. Most
 * checks poll with Harness.await, because fetches, displays and configuration requests finish on
 * other threads.
 */
package app.mediation.test;

import static com.fyber.fairbid.internal.Constants.AdType.BANNER;
import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static com.fyber.fairbid.internal.Constants.AdType.REWARDED;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.telephony.TelephonyManager;
import android.util.Pair;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.ImpressionData.PriceAccuracy;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.banner.test.Harness;
import app.impression.NetworkImpressionData;
import app.mediation.ImpressionDepthResolver;
import app.mediation.WaterfallAuditListener;
import app.mediation.fetch.CacheKey;
import app.mediation.fetch.FetchState;
import app.mediation.fetch.FetchStateCache;
import app.mediation.lifecycle.AdLifecycleEvents.AdLifecycleEvent;
import app.mediation.lifecycle.AdLifecycleEvents.AutoRequestEvent;
import mediation.response.MediateResponseParser;
import standin.StandInAdNetwork;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MediationFlowTest {

    private final MediationManager m = MediationManager.getInstance();
    /**
     * Copy-on-write because the listener appends on whatever thread sends the event while the test
     * thread reads the list.
     */
    private final List<AdLifecycleEvent> events = new CopyOnWriteArrayList<>();
    private StandInServer server;

    @After
    public void tearDown() {
        server.close();
    }

    private void listen(int placementId) {
        // Runs directly on the sending thread and keeps only the given placement's events, so
        // events from other placements on the shared stream do not shift the indexes the tests
        // read.
        m.adLifecycleEventStream.eventStream.addListener(e -> {
            if (e.placementId == placementId) events.add(e);
        }, Runnable::run);
    }

    /**
     * Completes with the first DisplayResult the request reports, shown ad or failure alike; the
     * listener's second argument is ignored.
     */
    private static SettableFuture<DisplayResult> firstDisplay(MediationRequest r) {
        SettableFuture<DisplayResult> f = SettableFuture.create();
        r.addFirstDisplayEventListener((d, e) -> f.set(d));
        return f;
    }

    @Test
    public void startRetriesTheConfigurationWhileARequestWaitsForIt() throws Exception {
        long t = System.currentTimeMillis();
        // With Harness.start(1) the configuration is not ready right after start, so the fetch has
        // to wait; it completes only after a second mediate request, and the 4 to 8 second window
        // checks how long that retry took.
        server = Harness.start(1);
        assertFalse(m.mediationConfig.firstResponse.isDone());
        WaterfallAuditResult r = m.fetch(new MediationRequest(BANNER, 4)).get(20, SECONDS);
        long took = System.currentTimeMillis() - t;
        assertTrue(took + " ms", took >= 4000 && took < 8000);
        assertEquals(2, server.mediateRequests.get());
        assertEquals("beta-banner-2", r.selectedWinner.getNetworkModel().instanceId);
        // The retried configuration also reached the Beta adapter.
        assertEquals("beta-app", Harness.beta.configuration.configuration.getString("app_id"));
    }

    @Test
    public void aShowsTheWinnerThenCountsTheImpressionAndFetchesTheConfigurationAgain() throws Exception {
        server = Harness.start();
        MediationRequest r = new MediationRequest(BANNER, 4);
        SettableFuture<DisplayResult> shown = firstDisplay(r);
        SettableFuture<Boolean> counted = SettableFuture.create();
        r.addImpressionStoreUpdatedListener((u, e) -> counted.set(u), Runnable::run);
        // Read before the request, so the assert below shows the display raised the banner depth
        // by exactly one.
        int depth = m.impressionDepthResolver.resolve(BANNER);
        m.requestAndShow(r);
        Harness.await(shown::isDone);
        // 50 is the height the network uses when the request gives no banner size.
        assertEquals(50, shown.get().getBannerWrapper().getAdHeight());
        r.setAdDisplayed(true);
        assertTrue(counted.get(10, SECONDS));
        assertEquals(depth + 1, m.impressionDepthResolver.resolve(BANNER));
        assertEquals(2, m.mediateEndpointRequester.impressionsStore.countImpression(4, 41, "beta-banner-2"));
        // After the impression a new configuration request follows, taking the mediate count from
        // 1 to 2.
        Harness.await(() -> server.mediateRequests.get() == 2);
    }

    @Test
    public void noFillFailsTheRequestUnlessCancelled() throws Exception {
        server = Harness.start();
        listen(99);
        MediationRequest r = new MediationRequest(BANNER, 99);
        SettableFuture<DisplayResult> failed = firstDisplay(r);
        m.requestAndShow(r);
        assertEquals(RequestFailure.NO_FILL, failed.get(10, SECONDS).getFetchFailure());
        Harness.await(() -> events.size() == 1);
        assertEquals(RequestFailure.NO_FILL, events.get(0).displayResult.getFetchFailure());
        // A listener built by hand gets two more outcomes: a cancelled request's result adds no
        // event, while a failure adds one whose display result carries the exception message.
        WaterfallAuditListener l = new WaterfallAuditListener(m, null, m.mediationConfig, BANNER, 99, 0, null);
        MediationRequest c = new MediationRequest(BANNER, 99);
        c.setCancelled(true);
        l.onWaterfallResult(m.fetch(c).get(10, SECONDS), null);
        assertEquals(1, events.size());
        l.onWaterfallResult(null, new Exception("down"));
        assertEquals("down", events.get(1).displayResult.getErrorMessage());
    }

    @Test
    public void aDisplayThatNeverComesTimesOut() throws Exception {
        server = Harness.start();
        MediationRequest r = new MediationRequest(BANNER, 4);
        // With a 50 ms timeout the first display event must be the shared DisplayResult.TIMEOUT
        // constant, compared by identity.
        r.setTimeoutMilli(50);
        SettableFuture<DisplayResult> shown = firstDisplay(r);
        m.requestAndShow(r);
        assertSame(DisplayResult.TIMEOUT, shown.get(10, SECONDS));
    }

    @Test
    public void fullscreenRequestsAgainAfterAFailedDisplayAndAfterClose() throws Exception {
        server = Harness.start();
        listen(5);
        m.requestAndShow(new MediationRequest(INTERSTITIAL, 5));
        Harness.await(() -> !events.isEmpty());
        AdLifecycleEvent shown = events.get(0);
        Map<?, ?> futures = m.mediationConfig.getMediateResponseParser().auctionFutures;
        Pair<?, ?> key = Pair.create(INTERSTITIAL, 5);
        // While the first ad is out, no new auction is pending for this placement.
        assertFalse(futures.containsKey(key));
        shown.request.setAdDisplayed(false);
        Harness.await(() -> futures.containsKey(key));
        // Removed so that the next wait can only pass through a request started by closing the ad.
        futures.remove(key);
        shown.adDisplay.closeListener.set(true);
        Harness.await(() -> futures.containsKey(key));
    }

    @Test
    public void storedFillsNoLongerReadyAreRequestedAgain() throws Exception {
        server = Harness.start();
        listen(5);
        MediateResponseParser p = m.mediationConfig.getMediateResponseParser();
        MediationRequest r = new MediationRequest(INTERSTITIAL, 5);
        SettableFuture<WaterfallAuditResult> f = m.fetch(r);
        NetworkResult winner = f.get(10, SECONDS).selectedWinner;
        Pair<?, ?> key = Pair.create(INTERSTITIAL, 5);
        assertSame(f, p.auctionFutures.get(key));
        p.reloadFilledWaterfalls(INTERSTITIAL, m.adLifecycleEventStream);
        winner.getNetworkAdapter().show(r, INTERSTITIAL, winner.getNetworkModel().instanceId);
        p.reloadFilledWaterfalls(REWARDED, m.adLifecycleEventStream);
        assertTrue(events.isEmpty());
        p.reloadFilledWaterfalls(INTERSTITIAL, m.adLifecycleEventStream);
        // Now the stored fill is no longer ready, so the reload emits an AutoRequestEvent and a
        // new auction future replaces f.
        assertTrue(events.get(0) instanceof AutoRequestEvent);
        Harness.await(() -> p.auctionFutures.get(key) != null && p.auctionFutures.get(key) != f);
    }

    @Test
    public void impressionDataFromTheWaterfallWinners() throws Exception {
        server = Harness.start();
        // The SIM country becomes the impression's country code, reported upper case as DE.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        WaterfallAuditResult w = m.fetch(new MediationRequest(INTERSTITIAL, 5)).get(10, SECONDS);
        ImpressionDepthResolver depth = new ImpressionDepthResolver();
        // Depth is counted per ad type: two interstitial impressions give depth 2, and the banner
        // impression does not add to it.
        depth.countImpression(INTERSTITIAL);
        depth.countImpression(INTERSTITIAL);
        depth.countImpression(BANNER);
        ImpressionData d = NetworkImpressionData.fromNetworkResult(w.selectedWinner, 2.5, depth);
        assertEquals("PROGRAMMATIC beta-int exchange DE 2 Beta", d.getPriceAccuracy() + " " + d.getNetworkInstanceId()
                + " " + d.getDemandSource() + " " + d.getCountryCode() + " " + d.getImpressionDepth() + " " + d.getRenderingSdk());
        // For the same mediation winner a price of 1 gives PREDICTED and 0 gives UNDISCLOSED.
        assertEquals(PriceAccuracy.PREDICTED, NetworkImpressionData.fromNetworkResult(w.mediationWinner, 1, depth).getPriceAccuracy());
        assertEquals(PriceAccuracy.UNDISCLOSED, NetworkImpressionData.fromNetworkResult(w.mediationWinner, 0, depth).getPriceAccuracy());
        NetworkModel x = new NetworkModel("Beta", "x", NetworkModel.Kind.EXCHANGE, INTERSTITIAL, 51);
        assertNull(NetworkImpressionData.fromNetworkResult(new NetworkResult(x, Harness.beta, FetchResult.SUCCESS, true), 1, depth)
                .getNetworkInstanceId());
    }

    @Test
    public void fetchesKeepOneStatePerAdTypeAndInstance() throws Exception {
        server = Harness.start();
        m.fetch(new MediationRequest(BANNER, 4)).get(10, SECONDS);
        StandInAdNetwork b = Harness.beta;
        FetchStateCache c = b.fetchStateCache;
        // One FetchState per CacheKey of ad type and instance; after the fetch above it is ready.
        FetchState s = c.entries.get(new CacheKey(BANNER, "beta-banner-2"));
        assertEquals(NetworkAdapter.FetchStatus.ready, s.getState());
        FetchOptions o = new FetchOptions(b, BANNER, "beta-banner-2", false);
        SettableFuture<FetchResult> f = b.fetch(o);
        // Fetching again with the same options returns the existing future instead of fetching
        // again; after show uses up the fill, a new future is made.
        assertSame(f, b.fetch(o));
        b.show(new MediationRequest(BANNER, 4), BANNER, "beta-banner-2");
        assertNotSame(f, b.fetch(o));
        assertSame(s, c.getOrCreate(o));
        // Options differing only in the last flag replace the state, and going back to o replaces
        // it again; a plain fetch with o then keeps it, while a null configuration forces a new
        // one.
        assertNotSame(s, s = c.getOrCreate(new FetchOptions(b, BANNER, "beta-banner-2", true)));
        assertNotSame(s, s = c.getOrCreate(o));
        b.fetch(o);
        assertSame(s, c.getOrCreate(o));
        b.configuration = null;
        assertNotSame(s, c.getOrCreate(o));
    }
}

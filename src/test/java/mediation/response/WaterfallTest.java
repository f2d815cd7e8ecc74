/*
 * Runs fetches through MediationManager against a fresh server per test and checks how the auction
 * result and the mediation waterfall winner combine, along with the analytics event each outcome
 * sends. Events are found by polling the server's recorded list.
 */
package mediation.response;

import static org.junit.Assert.*;

import app.banner.test.Harness;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private JSONObject event(int id) throws Exception {
        // An array so the lambda can store the match; each poll rescans the whole list and keeps
        // the last event with that id.
        JSONObject[] found = new JSONObject[1];
        Harness.await(() -> {
            for (JSONObject e : server.events) {
                if (e.optJSONObject("base_params").optInt("event_id") == id) found[0] = e;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static WaterfallAuditResult run(AdType adType, int placementId) throws Exception {
        return MediationManager.getInstance().fetch(new MediationRequest(adType, placementId)).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theAuctionWinnerReplacesTheMediationWinner() throws Exception {
        // Placement 5 runs an auction whose exchange winner beta-int replaces the mediation winner
        // alpha-int; event 2290 reports a tta of 3000, the value parsed for that ad unit.
        WaterfallAuditResult r = run(AdType.INTERSTITIAL, 5);
        assertEquals("alpha-int", r.mediationWinner.getNetworkModel().instanceId);
        assertEquals("beta-int", r.selectedWinner.getNetworkModel().instanceId);
        assertEquals("exchange", r.selectedWinner.getDemandSource());
        assertNotNull(r.auctionData);
        JSONObject e = event(2290);
        assertEquals(3000, e.getInt("tta"));
        assertTrue(e.getLong("latency") >= 0);
        assertEquals("beta-int", e.getJSONObject("instance_params").getString("instance_id"));
        // Banner placement 4 selects beta-banner-2 with no auction data.
        r = run(AdType.BANNER, 4);
        assertEquals("beta-banner-2", r.selectedWinner.getNetworkModel().instanceId);
        assertNull(r.auctionData);
    }

    @Test
    public void noBidFallsBackToTheMediationWinnerOnlyWhenAllowed() throws Exception {
        // Placement 6 disallows mediation fallback, so with no auction winner nothing is selected,
        // and event 2291 reports tta 4000.
        WaterfallAuditResult r = run(AdType.REWARDED, 6);
        assertEquals("alpha-rew", r.mediationWinner.getNetworkModel().instanceId);
        assertNull(r.selectedWinner);
        JSONObject e = event(2291);
        assertEquals(4000, e.getInt("tta"));
        assertTrue(e.has("latency"));
        MediateResponseParser p = MediationManager.getInstance().mediationConfig.getMediateResponseParser();
        Placement five = p.getPlacement(5);
        List<NetworkModel> models = five.getFirstAdUnit().networkModels;
        NetworkResult win = new NetworkResult(models.get(0), Harness.alpha, FetchResult.SUCCESS, true);
        // Called directly with both parsed models as filled results and a null last argument; the
        // first result becomes both mediation and selected winner, and event 2250 names its
        // instance.
        r = p.runWaterfall(new MediateResponse(new MediationRequest(AdType.INTERSTITIAL, 5), Collections.emptyList()), five,
                List.of(win, new NetworkResult(models.get(1), Harness.beta, FetchResult.SUCCESS, true)), null).get(10, TimeUnit.SECONDS);
        assertSame(win, r.selectedWinner);
        assertSame(win, r.mediationWinner);
        assertEquals("alpha-int", event(2250).getJSONObject("instance_params").getString("instance_id"));
    }
}

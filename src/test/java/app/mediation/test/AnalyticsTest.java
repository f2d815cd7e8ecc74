/*
 * Checks analytics events two ways: one test runs an interstitial request against the
 * StandInServer from Harness.start and inspects the JSON events it recorded, the other builds an
 * EventPayload by hand, copies it and compares the toMap output of original and copy.
 */
package app.mediation.test;

import static org.junit.Assert.*;

import com.fyber.fairbid.ads.PlacementType;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import app.banner.test.Harness;
import app.common.util.DisplayCutoutChecker;
import app.mediation.event.EventPayload;
import app.mediation.event.params.AdRequestParams;
import app.mediation.event.params.BaseParams;
import app.mediation.event.params.InstanceParams;
import app.mediation.event.params.NetworkParams;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsReachTheServerAsJsonUnlessDisabled() throws Exception {
        // Taken before the harness starts, so event_creation_timestamp of any event from this
        // request is at least t.
        long t = System.currentTimeMillis();
        StandInServer server = Harness.start();
        MediationManager.getInstance().requestAndShow(new MediationRequest(Constants.AdType.INTERSTITIAL, 5));
        // Events reach the server asynchronously, so the test polls until event 2301 is recorded.
        Harness.await(() -> find(server, 2301) != null);
        JSONObject e = find(server, 2301), base = e.getJSONObject("base_params");
        assertEquals(Constants.getSdkSessionId(), base.getString("sdk_session_id"));
        assertEquals(DisplayCutoutChecker.currentConnectionType(RuntimeEnvironment.getApplication()), base.getString("connection_type"));
        assertTrue(base.getLong("event_creation_timestamp") >= t);
        assertEquals("beta-int", e.getJSONObject("instance_params").getString("instance_id"));
        // Checked only after 2301 has arrived: event 2200 is the disabled case in the test name
        // and must never appear.
        assertNull(find(server, 2200));
        server.close();
    }

    /**
     * Scans the recorded events in order and returns the first whose base_params event_id equals
     * id, or null when none does.
     */
    private static JSONObject find(StandInServer server, int id) {
        for (JSONObject e : server.events) {
            if (e.optJSONObject("base_params").optInt("event_id") == id) return e;
        }
        return null;
    }

    @Test
    public void aCopiedPayloadMapsAsTheOriginalAndIsIndependent() {
        EventPayload p = new EventPayload(new BaseParams(7, 1, 2, 3, "s", "wifi"));
        p.adRequestParams = new AdRequestParams(5, null, null, PlacementType.BANNER, true);
        p.instanceParams = new InstanceParams(null, "Beta", null);
        p.networkParams = new ArrayList<>(Collections.singletonList(new NetworkParams()));
        p.extraParams.put("fill", true);
        EventPayload c = new EventPayload(p);
        assertEquals(p.toMap(), c.toMap());
        // Emptying the copy's list and extra map must leave the original's entries in place, as
        // the asserts on map and p.networkParams below show.
        c.networkParams.clear();
        c.extraParams.clear();
        Map<String, ?> map = p.toMap();
        assertEquals(true, map.get("fill"));
        // Null fields still appear as keys with null values, and the placement type is written in
        // lower case.
        assertEquals("{placement_type=banner, mediation_session_id=null, ad_request_id=null, placement_id=5}",
                map.get("ad_request_params").toString());
        assertEquals("{ad_unit_id=null, network_name=Beta}", map.get("instance_params").toString());
        assertEquals(1, p.networkParams.size());
        assertTrue(map.get("networks").toString().contains("adapter_traditional_types=[], "));
    }
}

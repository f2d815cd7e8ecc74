/*
 * Checks MediateResponseParser on the configuration served at start and on small inline JSON:
 * placements, ad units, capping rules, adapter configurations and defaults for absent sections,
 * plus the Configuration fallback chain, tracking URLs and the debug report. Tests using parse
 * build a parser without the manager and need no server.
 */
package mediation.response;

import static org.junit.Assert.*;

import app.banner.test.Harness;
import app.mediation.TrackingUrls;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.request.MediationRequest;
import java.util.Collections;
import mediation.config.Configuration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInAdNetwork;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MediateResponseParserTest {

    /**
     * org.json accepts the single-quoted test JSON; only an AdapterPool with one Alpha network is
     * passed, and the other arguments are null.
     */
    private static MediateResponseParser parse(String json) throws Exception {
        return new MediateResponseParser(new JSONObject(json),
                new AdapterPool(new MediationConfig(), new StandInAdNetwork("Alpha", 0)), null, null, null, null);
    }

    @Test
    public void startParsesTheMediateResponse() throws Exception {
        StandInServer server = Harness.start();
        // Closed at once: start has already parsed the mediate response, and the checks below read
        // the parser kept by the manager.
        server.close();
        MediateResponseParser p = MediationManager.getInstance().mediationConfig.getMediateResponseParser();
        Placement five = p.getPlacement(5);
        AdUnit unit = five.getFirstAdUnit();
        assertEquals(AdType.INTERSTITIAL, five.adType);
        assertEquals("[CappingRule{impressions=2, intervalSeconds=3600}]", five.cappingRules.toString());
        // URLs in the response point at the server, so they are compared through server.url().
        assertEquals(server.url() + "/auction", unit.marketplaceUrl);
        assertEquals(3000, unit.getTta());
        assertEquals(2, unit.getAuctionTimeout());
        Placement six = p.getPlacement(6);
        assertFalse(six.mediationFallback);
        assertEquals(4000, six.getFirstAdUnit().getTta());
        assertEquals(10, six.getFirstAdUnit().getAuctionTimeout());
        assertEquals(15, p.getPlacement(3).bannerRefreshInterval);
        // An unknown placement id gives the shared Placement.EMPTY, not null.
        assertSame(Placement.EMPTY, p.getPlacement(9));
        assertEquals("[AdapterConfiguration{network='Alpha', configuration={\"app_id\":\"alpha-app\"}, adTypeNames={interstitial=[alpha-int], rewarded=[alpha-rew], banner=[alpha-banner], programmatic=[]}}, "
                + "AdapterConfiguration{network='Beta', configuration={\"app_id\":\"beta-app\"}, adTypeNames={interstitial=[beta-int], rewarded=[], banner=[beta-banner, beta-banner-2], programmatic=[beta-int]}}]",
                p.getAdapterConfigurations().toString());
        // The first parsed adapter configuration is the very object held by Harness.alpha.
        assertSame(p.getAdapterConfigurations().get(0), Harness.alpha.configuration);
        assertEquals("{app=demo}", p.exchangeData.toString());
        assertEquals(server.url() + "/active", p.reportActiveUserUrl);
        assertEquals(600, p.sessionBackgroundTimeout);
        Configuration alpha = p.networkConfigs.values.get("Alpha");
        assertEquals("alpha-app", alpha.getValue("app_id", null));
        assertEquals(2, (int) p.getSdkConfiguration().getBannerConfiguration().getValue("refresh_no_fill_limit", 0));
        Configuration events = alpha.getValue("events", null);
        // Both defaults are the opposite of the expected values, so event 2200 being off and the
        // events section being enabled both come from the response.
        assertEquals(false, events.getValue("2200", true));
        assertEquals(true, events.getValue("enabled", false));
    }

    @Test
    public void missingSectionsGiveDefaults() throws Exception {
        MediateResponseParser p = parse("{'placements':[{'id':1,'ad_units':[{}]}]}");
        Placement one = p.getPlacement(1);
        // A placement with only an empty ad unit gives type UNKNOWN, fallback on, no capping
        // rules, refresh -1, tta 0, auction timeout 10 and an empty marketplace URL.
        assertEquals(AdType.UNKNOWN, one.adType);
        assertTrue(one.mediationFallback && one.cappingRules.isEmpty());
        assertEquals(-1, one.bannerRefreshInterval);
        assertEquals(0, one.getFirstAdUnit().getTta());
        assertEquals(10, one.getFirstAdUnit().getAuctionTimeout());
        assertEquals("", one.getFirstAdUnit().marketplaceUrl);
        // The response sets no banner limit, so the default argument 3 comes back.
        assertEquals(3, (int) p.getSdkConfiguration().getBannerConfiguration().getValue("refresh_no_fill_limit", 3));
        assertTrue(p.getAdapterConfigurations().isEmpty() && p.exchangeData.isEmpty());
        assertNull(p.reportActiveUserUrl);
        assertEquals(1800, p.sessionBackgroundTimeout);
    }

    @Test
    public void skipsNonObjectEntriesAndEmptyNamesAndRaisesRefreshTo15() throws Exception {
        // The entries 1 to 5 are not objects and are skipped, as is the network named ''; the ad
        // unit's three object entries all become models, but the one with an empty instance_id
        // adds no name, so banner lists only a and t, and only a is programmatic.
        MediateResponseParser p = parse("{'networks':[1,{'name':''},{'name':'Alpha'}],'placements':[2,{'id':7,'type':'banner',"
                + "'refresh':{'interval':5},'frequency_limits':[3,{'impressions':1,'interval':60}],'ad_units':[4,{'networks':"
                + "[5,{'name':'Alpha','instance_id':''},{'name':'Alpha','instance_id':'a','programmatic':true},{'name':'Alpha','instance_id':'t'}]}]}]}");
        Placement seven = p.getPlacement(7);
        // A refresh interval of 5 is raised to 15.
        assertEquals(15, seven.bannerRefreshInterval);
        assertEquals(1, seven.cappingRules.size());
        assertEquals(1, seven.adUnits.size());
        assertEquals(3, seven.getFirstAdUnit().networkModels.size());
        assertEquals(Collections.singleton("Alpha"), p.networkConfigs.values.keySet());
        assertEquals("[AdapterConfiguration{network='Alpha', configuration={}, adTypeNames={interstitial=[], rewarded=[], banner=[a, t], programmatic=[a]}}]",
                p.getAdapterConfigurations().toString());
    }

    @Test
    public void configurationFallsBackAlongItsChainAndRefusesLoops() throws Exception {
        Configuration a = new Configuration(), b = new Configuration(), c = new Configuration();
        a.setFallback(b);
        b.setFallback(c);
        a.values.put("k", null);
        c.values.put("k", 1);
        b.values.put("j", 2);
        a.values.put("j", 3);
        // The null stored in a counts as missing, so k comes from c at the end of the chain; j is
        // found in a first, so b's 2 is never reached.
        assertEquals(1, (int) a.getValue("k", 0));
        assertEquals(3, (int) a.getValue("j", 0));
        assertEquals(0, (int) a.getValue("x", 0));
        // A null fallback, a self loop and c pointing back to a, which would close a cycle through
        // b, are all refused.
        for (Configuration[] pair : new Configuration[][]{{a, null}, {a, a}, {c, a}}) {
            try {
                pair[0].setFallback(pair[1]);
                fail();
            } catch (Configuration.FallbackException expected) {
            }
        }
        // The refused call left c without a fallback, so j is not found through a and b.
        assertEquals(0, (int) c.getValue("j", 0));
    }

    @Test
    public void trackingUrlsAndDebugReport() throws Exception {
        TrackingUrls urls = TrackingUrls.fromJson(new JSONObject("{'impression':'i','click':'c'}"));
        // A missing completion URL reads as an empty string, hence the trailing space.
        assertEquals("i c ", urls.impressionUrl + " " + urls.clickUrl + " " + urls.completionUrl);
        MediateResponseParser p = parse("{'placements':[{'id':5,'name':'end','type':'interstitial','ad_units':[{'marketplace_url':'u',"
                + "'networks':[{'name':'Alpha','instance_id':'a','programmatic':true}]}]}]}");
        Placement five = p.getPlacement(5);
        MediationRequest request = new MediationRequest(AdType.INTERSTITIAL, 5);
        String report = p.buildDebugReport(five, new MediateResponse(request, five.getFirstAdUnit().networkModels));
        assertTrue(report.contains("Requested placement - end (id: 5) with ad type - INTERSTITIAL"));
        assertTrue(report.contains("Programmatic Networks:\n\t+-- Alpha (instance: a, PROGRAMMATIC_MEDIATION, INTERSTITIAL, ad unit: 0)\n"));
        assertTrue(report.contains("Marketplace URL: u\n"));
        // With the shared empty placement and no models, the report prints None and No URL found.
        report = p.buildDebugReport(Placement.EMPTY, new MediateResponse(request, Collections.emptyList()));
        assertTrue(report.contains("Programmatic Networks:\n\t+-- None\n"));
        assertTrue(report.contains("Marketplace URL: No URL found\n"));
    }
}

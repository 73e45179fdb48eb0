package com.jalbedor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.jalbedor.adsdk.banner.BannerInformationCache;

import org.junit.Test;

public class RequestGeneralAdTest extends StandInTest {

    @Test
    public void parseReadsDirectAnswerAndSavesSyncAfter() throws Exception {
        // The keys keep the casing this test expects parse to read: Width but height, and
        // IsHaveHead under activity rather than under Detail.
        AdResponse ad = new RequestGeneralAd("key42_3").parse("{\"PVID\":\"pv9\",\"Detail\":{\"IsShow\":1,"
                + "\"Url\":\"http://example.com/b\",\"SyncAfter\":90,\"NavigateType\":\"InApp\","
                + "\"Width\":320,\"height\":50},\"activity\":{\"IsHaveHead\":1}}", false, context);
        assertEquals("pv9", ad.getPVID());
        assertEquals(1, ad.getIsShow());
        assertEquals("http://example.com/b", ad.getUrl());
        assertEquals("InApp", ad.getClickType());
        assertEquals(320, ad.getBannerWidth());
        assertEquals(50, ad.getBannerHeight());
        assertEquals(1, ad.getWebViewActivityHasHead());
        // SyncAfter is also stored in the default shared preferences. Reading with a default of 0
        // makes a missing write fail as 0 against 90.
        assertEquals(90, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(BannerInformationCache.BANNER_SYNC_AFTER_KEY, 0));
    }

    @Test
    public void parseRelaysThroughThirdPartyByGetAndPost() throws Exception {
        // Both rounds share one server, and hit scans every hit so far. The expected parts
        // therefore name the method, so the second round cannot match the first round's hits.
        for (String method : new String[] {"get", "post"}) {
            AdResponse ad = new RequestGeneralAd("key42_3").parse("{\"ResponseAction\":\"ra\",\"Detail\":{"
                    + "\"method\":\"" + method + "\",\"url\":\"" + server.url() + "/thirdparty\","
                    + "\"backurl\":\"" + server.url() + "/back\","
                    + "\"prms\":[{\"pname\":\"slot\",\"pvalue\":\"" + method + "\"}]}}", false, context);
            hit(method.toUpperCase() + " /thirdparty {slot=" + method + "}");
            // ResponseAction names the form field that the third party's plain-text answer is
            // posted back under. Both parts must appear in one hit.
            hit("POST /back {ra=third party ad", "slot=" + method);
            // The back answer echoes ra as its Proverb, so the third party's text reaches
            // getProverb. The message shows the proverb if the check fails.
            assertTrue(ad.getProverb(), ad.getProverb().contains("slot=" + method));
            assertTrue(ad.getUrl().startsWith(server.url() + "/banner/"));
            // 120 is the back answer's SyncAfter: the relayed answer replaces the first one's
            // values.
            assertEquals(120, ad.getSyncAfter());
        }
    }

    @Test
    public void parseRejectsAnswerWithoutDetailAndIgnoresNonJson() throws Exception {
        // Two failure paths differ: text that is not JSON yields null, while JSON without Detail
        // throws RequestException.
        assertNull(new RequestGeneralAd().parse("not json", false, context));
        try {
            new RequestGeneralAd().parse("{\"PVID\":\"pv1\"}", false, context);
            fail("no Detail must be refused");
        } catch (RequestException expected) {
        }
    }
}

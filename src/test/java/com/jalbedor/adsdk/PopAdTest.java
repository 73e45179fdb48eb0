/*
 * Exercises PopAd, PopADActivity and SMADPage against the test server set up by StandInTest, which
 * supplies context, server and hit. Each test starts a plain host activity. fetchAds fills the
 * pop-ad cache through Ad.initial, and the listener records each callback's name in calls, so
 * tests can assert the exact order. Robolectric does not start activities, deliver activity
 * results or run posted work on its own. The tests therefore build each activity from the recorded
 * intent, feed results back by hand and idle the main looper before checking callbacks.
 */
package com.jalbedor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.jalbedor.adsdk.banner.SMADPage;
import com.jalbedor.adsdk.notification.PullNotificationService;
import com.jalbedor.adsdk.notification.SyncADState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopAdTest extends StandInTest {

    /**
     * Callback names in arrival order. It is a fresh list for each test, because JUnit creates a
     * new instance per test.
     */
    private final List<String> calls = new ArrayList<>();
    private final PopADListener listener = new PopADListener() {
        public void networkNotAvailable() { calls.add("networkNotAvailable"); }
        public void noAdFound() { calls.add("noAdFound"); }
        public void popADClicked() { calls.add("popADClicked"); }
        public void popADClosed() { calls.add("popADClosed"); }
        public void adpageClosed() { calls.add("adpageClosed"); }
    };
    private Activity host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Ad.initial fetches in the background, so this polls up to 100 times, 100 ms apart, until
     * FitSize has a page and the FullScreen page contains data:. It never fails on timeout; the
     * later assertions do.
     */
    private void fetchAds() throws InterruptedException {
        Ad.initial(host);
        for (int i = 0; i < 100 && !(Ad.getPopAd(host, PopAd.PopAdType.FitSize).page.length() > 0
                && Ad.getPopAd(host, PopAd.PopAdType.FullScreen).page.contains("data:")); i++) {
            Thread.sleep(100);
        }
    }

    private void idle() {
        // Runs tasks posted to the main looper, which is how listener callbacks and broadcast
        // receivers run in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the cached FitSize ad and opens the PopADActivity it asked for. */
    private PopADActivity showFitSize() throws InterruptedException {
        fetchAds();
        new PopAd(host, PopAd.PopAdType.FitSize, listener).showPopAD();
        // The host only records the start request, so the activity is built and set up from that
        // recorded intent.
        return Robolectric.buildActivity(PopADActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static WebView webView(Activity activity) {
        // Treats the first child of the content view as the root layout and returns its first
        // WebView child, which the layout must contain.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; ; i++) {
            if (layout.getChildAt(i) instanceof WebView) {
                return (WebView) layout.getChildAt(i);
            }
        }
    }

    @Test
    public void initialSetsAlarmAndCachesBothAdsOnce() throws Exception {
        fetchAds();
        // Ad.initial must leave a repeating alarm that targets SyncADState every 30000 ms, that is
        // every 30 s.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)
                host.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(30000L, alarm.getIntervalMs());
        assertEquals(SyncADState.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        PopAdObject fitSize = Ad.getPopAd(host, PopAd.PopAdType.FitSize);
        // FitSize keeps a landing page and the 300 by 250 size the server sends.
        assertTrue(fitSize.page.contains("/landing/"));
        assertEquals(300, fitSize.width);
        assertEquals(250, fitSize.height);
        PopAdObject fullScreen = Ad.getPopAd(host, PopAd.PopAdType.FullScreen);
        // The FullScreen picture is inlined as a base64 data URI, so its original picture URL no
        // longer appears in the page.
        assertTrue(fullScreen.page.contains("<img src='data:image/gif;base64,"));
        assertFalse(fullScreen.page.contains(fullScreen.picSrcOriginal));
        // The pop-ad request recorded by the server carries locationID key42_1 and device fields
        // such as IMEI.
        assertTrue(hit("/popad", "\"locationID\":\"key42_1\"").contains("\"IMEI\""));

        // A second Ad.initial must send no request at all, so the count before it is compared with
        // the count after a 500 ms wait.
        int requests = server.received.size();
        Ad.initial(host);
        Thread.sleep(500);
        assertEquals(requests, server.received.size());
    }

    @Test
    public void showPopADStartsActivityLogsAndClearsCache() throws Exception {
        fetchAds();
        PopAdObject cached = Ad.getPopAd(host, PopAd.PopAdType.FitSize);
        // showPopAD returns the cached ad's pvid and passes it as objectid in the intent, together
        // with the cached page, width and height.
        String pvid = new PopAd(host, PopAd.PopAdType.FitSize, listener).showPopAD();
        assertEquals(cached.pvid, pvid);
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals(PopADActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(pvid, shown.getStringExtra("objectid"));
        assertEquals(cached.page, shown.getStringExtra("page"));
        assertEquals(300, shown.getIntExtra("width", 0));
        assertEquals(250, shown.getIntExtra("height", 0));
        // The server must have received a popad-invoked record carrying this pvid.
        hit("popad-invoked", "pvid=" + pvid);
        // Showing consumes the cache, leaving the FitSize page empty.
        assertEquals("", Ad.getPopAd(host, PopAd.PopAdType.FitSize).page);

        new PopAd(host, PopAd.PopAdType.FullScreen, listener).showPopAD();
        shown = shadowOf(host).getNextStartedActivity();
        // FullScreen sends -1 for both width and height instead of the served size.
        assertEquals(-1, shown.getIntExtra("width", 0));
        assertEquals(-1, shown.getIntExtra("height", 0));
    }

    @Test
    public void showPopADWithoutAdOrNetworkTellsListener() throws Exception {
        // With nothing cached, the first show reports noAdFound.
        new PopAd(host, PopAd.PopAdType.FitSize, listener).showPopAD();
        idle();
        // With no active network, the next show reports networkNotAvailable instead.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        new PopAd(host, PopAd.PopAdType.FitSize, listener).showPopAD();
        idle();
        assertEquals(Arrays.asList("noAdFound", "networkNotAvailable"), calls);
        // Neither failing show may start an activity.
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        // from a thread without a looper the listener is told at once
        final String[] pvid = {null};
        // From a thread without a looper, showPopAD returns "" and the callback runs before the
        // thread ends, so it is the third recorded call.
        Thread worker = new Thread(() -> pvid[0] = new PopAd(host, PopAd.PopAdType.FitSize, listener).showPopAD());
        worker.start();
        worker.join();
        assertEquals("", pvid[0]);
        assertEquals("noAdFound", calls.get(2));
    }

    @Test
    public void secondShowOnSamePopAdStillReachesListener() throws Exception {
        // The same PopAd instance is shown twice, with a refetch before each show, and the
        // popadclosed broadcast must reach its listener both times.
        PopAd popAd = new PopAd(host, PopAd.PopAdType.FitSize, listener);
        for (int i = 0; i < 2; i++) {
            fetchAds();
            popAd.showPopAD();
            host.sendBroadcast(new Intent("popadclosed"));
            idle();
        }
        assertEquals(Arrays.asList("popADClosed", "popADClosed"), calls);
    }

    @Test
    public void popADActivityShowsPageAndCloses() throws Exception {
        PopADActivity pop = showFitSize();
        WebView webView = webView(pop);
        // The page is loaded as data, not by URL, and that data contains the landing link.
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("/landing/"));
        hit("popad-shown");

        ((ViewGroup) webView.getParent()).getChildAt(1).performClick();
        // The tap on the WebView's second sibling, the close control, is delivered by idling. It
        // finishes the activity and reports popADClosed.
        idle();
        assertTrue(pop.isFinishing());
        assertEquals(Arrays.asList("popADClosed"), calls);

        pop = showFitSize();
        // The back key closes the pop ad in the same way.
        pop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(Arrays.asList("popADClosed", "popADClosed"), calls);

        pop = showFitSize();
        ((PopADActivity.JSInterface) shadowOf(webView(pop)).getJavascriptInterface("SNMIInterface")).dismissPop();
        // Calling dismissPop on the page's SNMIInterface JavaScript bridge finishes the activity
        // too.
        assertTrue(pop.isFinishing());
    }

    @Test
    public void popADActivityLinksOpenPageVideoAndDownload() throws Exception {
        PopADActivity pop = showFitSize();
        WebView webView = webView(pop);
        String link = server.url() + "/landing/7";
        // A link click reports popADClicked and opens SMADPage in-app with from "pop" and the pop
        // ad's objectid as pvid. The server then receives popad-clicked with that pvid.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        idle();
        assertEquals(Arrays.asList("popADClicked"), calls);
        Intent page = shadowOf(pop).getNextStartedActivity();
        assertEquals(SMADPage.class.getName(), page.getComponent().getClassName());
        assertEquals(link, page.getStringExtra("REDIRECT_URI"));
        assertEquals("pop", page.getStringExtra("from"));
        assertEquals(pop.getIntent().getStringExtra("objectid"), page.getStringExtra("pvid"));
        hit("popad-clicked", "pvid=" + page.getStringExtra("pvid"));

        // a second link within a second is ignored: a new page takes the video
        pop = Robolectric.buildActivity(PopADActivity.class, pop.getIntent()).setup().get();
        webView = webView(pop);
        // A .mp4 link becomes an ACTION_VIEW intent with type video/mp4.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/clip.mp4");
        Intent video = shadowOf(pop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());

        // An apk: link starts PullNotificationService with task_download and keeps the prefix;
        // downloadFile strips it later.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "apk:" + server.url() + "/app.apk");
        Intent download = shadowOf(context).getNextStartedService();
        assertEquals(PullNotificationService.class.getName(), download.getComponent().getClassName());
        assertEquals("task_download", download.getAction());
        assertEquals("apk:" + server.url() + "/app.apk", download.getStringExtra("download_url"));
    }

    @Test
    public void adPageClosingReachesListenerAndClosesPopAd() throws Exception {
        PopADActivity pop = showFitSize();
        String link = server.url() + "/landing/7";
        shadowOf(webView(pop)).getWebViewClient().shouldOverrideUrlLoading(webView(pop), link);
        Intent pageIntent = shadowOf(pop).getNextStartedActivity();
        // SMADPage, built from the intent the pop ad started, loads the link as a URL.
        SMADPage page = Robolectric.buildActivity(SMADPage.class, pageIntent).setup().get();
        assertEquals(link, shadowOf(webView(page)).getLastLoadedUrl());

        ViewGroup layout = (ViewGroup) webView(page).getParent();
        // The intent from the pop ad asks for a header, so the first child is the Close button.
        assertEquals("Close", ((Button) layout.getChildAt(0)).getText().toString());
        layout.getChildAt(0).performClick();
        idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The result is fed back to the pop ad by hand. The pop ad then finishes, so adpageClosed
        // follows popADClicked and popADClosed comes last.
        shadowOf(pop).receiveResult(pageIntent, Activity.RESULT_OK, null);
        idle();
        assertTrue(pop.isFinishing());
        assertEquals(Arrays.asList("popADClicked", "adpageClosed", "popADClosed"), calls);

        // This second round sets has_head to 0, so the WebView stands alone in its layout, and it
        // closes the page with the back key.
        pop = showFitSize();
        page = Robolectric.buildActivity(SMADPage.class,
                new Intent(pageIntent).putExtra("has_head", 0)).setup().get();
        assertEquals(1, ((ViewGroup) webView(page).getParent()).getChildCount());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(page.isFinishing());
        // Closing by back also reaches the listener as adpageClosed.
        assertEquals("adpageClosed", calls.get(calls.size() - 1));
    }
}

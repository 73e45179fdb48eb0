/*
 * Runs a host activity under Robolectric against the AdServer from the test stubs and prints what
 * happens instead of asserting anything. It sets the global app key and base URL, lets Ad.initial
 * fill the pop-ad cache and waits for it, then shows the FitSize ad with a listener that prints
 * each callback. Finally it builds the PopADActivity that was requested, taps its close control,
 * waits for background reports and prints every request the server received.
 */
package com.jalbedor.adsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/**
 * A host app's run under Robolectric against the ad-server stand-in (not a test):
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0);
        // Both globals must be set before Ad.initial, because URLUtils returns no URLs while
        // BASE_URL is null.
        Util.APP_KEY = "demo-app";
        URLUtils.BASE_URL = server.url();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Ad.initial(host);
        // Polls at most 100 times, 100 ms apart (about 10 s in all), until FitSize has a page and
        // the FullScreen page contains inline data: content. It carries on even if that never
        // happens.
        for (int i = 0; i < 100 && (Ad.getPopAd(host, PopAd.PopAdType.FitSize).page.isEmpty()
                || !Ad.getPopAd(host, PopAd.PopAdType.FullScreen).page.contains("data:")); i++) {
            Thread.sleep(100);
        }

        String pvid = new PopAd(host, PopAd.PopAdType.FitSize, new PopADListener() {
            public void networkNotAvailable() { System.out.println("listener: networkNotAvailable"); }
            public void noAdFound() { System.out.println("listener: noAdFound"); }
            public void popADClicked() { System.out.println("listener: popADClicked"); }
            public void popADClosed() { System.out.println("listener: popADClosed"); }
            public void adpageClosed() { System.out.println("listener: adpageClosed"); }
        }).showPopAD();
        System.out.println("shown pop ad " + pvid);

        // Robolectric only records the start request, so the activity is built from the intent
        // that the host recorded.
        PopADActivity pop = Robolectric.buildActivity(PopADActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ((ViewGroup) pop.findViewById(100000).getParent()).getChildAt(1).performClick();
        // Runs pending main-thread work, such as listener callbacks.
        shadowOf(Looper.getMainLooper()).idle();

        // The fixed wait lets background report requests reach the server before its log is
        // printed.
        Thread.sleep(1000);
        System.out.println("the stand-in received:");
        for (String hit : server.received) {
            System.out.println("  " + hit);
        }
        server.stop();
    }
}

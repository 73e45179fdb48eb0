package com.jalbedor.adsdk;

import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubs.AdServer;

/** Runs each test against a fresh ad-server stand-in that the SDK's setting points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected AdServer server;
    protected Application context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port, so runs never collide over a fixed one.
        server = new AdServer(0);
        // Both fields are static, so each test resets them here before the SDK reads them.
        Util.APP_KEY = "key42";
        URLUtils.BASE_URL = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the stand-in to receive a hit holding every part, and returns it. */
    protected String hit(String... parts) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, so about ten seconds before failing.
        for (int i = 0; i < 100; i++) {
            // Copies the list because server threads add to it while this loop reads.
            for (String hit : new ArrayList<>(server.received)) {
                boolean all = true;
                for (String part : parts) {
                    // Every part must be a substring of the same hit; no parts at all matches the
                    // first hit.
                    all &= hit.contains(part);
                }
                if (all) {
                    return hit;
                }
            }
            Thread.sleep(100);
        }
        fail("the stand-in got no " + String.join(" ", parts) + " in " + server.received);
        // Never reached, since fail throws; it is there only so the method compiles.
        return null;
    }
}

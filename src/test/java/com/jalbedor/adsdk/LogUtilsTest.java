/*
 * Checks that sendLog posts one log to /log only when the log type is not empty, and that the
 * posted log carries its detail and device fields.
 */
package com.jalbedor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogUtilsTest extends StandInTest {

    @Test
    public void sendLogPostsEncryptedDeviceLogUnlessTypeIsEmpty() throws Exception {
        // The empty type must send nothing; the count check at the end proves it.
        LogUtils.sendLog(context, "", LogUtils.buildLogDetail("lid0", null, null, null));
        LogUtils.sendLog(context, LogUtils.LOG_CLICK,
                LogUtils.buildLogDetail("key42_2", "adp", "InApp", "http://example.com/app.apk"));

        String log = hit("POST /log", "\"LogType\":\"Click\"");
        // The lid appears with escaped quotes, so the detail travels as a JSON string inside the
        // log.
        assertTrue(log, log.contains("\"lid\\\":\\\"key42_2"));
        assertTrue(log, log.contains("\"appKey\":\"key42\""));
        assertTrue(log, log.contains("\"model\":\"robolectric\""));
        // The wait lets any late request from the first call arrive, so it would be counted.
        Thread.sleep(300);
        assertEquals(1, server.received.size());
    }
}

package com.jalbedor.adsdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.jalbedor.adsdk.StandInTest;
import com.jalbedor.adsdk.banner.SMADPage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class PullNotificationServiceTest extends StandInTest {

    private void run(Intent intent) {
        // Calls onHandleIntent directly on the test thread, so all work and requests have started
        // before run returns.
        Robolectric.buildIntentService(PullNotificationService.class).create().get().onHandleIntent(intent);
    }

    private Notification pull(int id) {
        // Each call fetches a new push. The tests read id 0 after the first pull and id 1 after
        // the second.
        run(new Intent(context, PullNotificationService.class).setAction("task_notify"));
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    private void assertStartedPull() {
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(PullNotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals("task_notify", started.getAction());
        // Exactly one start is expected; a second start would fail here.
        assertNull(shadowOf(context).getNextStartedService());
    }

    private static long recordOf(String fileName) {
        for (Map.Entry<Long, FileDownloadUtils.DownloadFileParams> record
                : FileDownloadUtils.downloadFileMap.entrySet()) {
            // Records are keyed by download id and store a path relative to external storage; the
            // first match wins.
            if (record.getValue().filePath.equals("/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName)) {
                return record.getKey();
            }
        }
        throw new AssertionError("no download record of " + fileName);
    }

    @Test
    public void syncADStatePullsOnlyWhenDue() {
        // Nothing has been stored yet, so the first alarm finds a pull due.
        new SyncADState().onReceive(context, new Intent("android.intent.action.ALARM_RECEIVER"));
        assertStartedPull();

        // Storing the current time as the last request makes the next alarm not due, so nothing
        // starts.
        NotificationUtils.saveNotificationRequestTimeStamp(System.currentTimeMillis(), context);
        new SyncADState().onReceive(context, new Intent("android.intent.action.ALARM_RECEIVER"));
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void connectivityChangePullsOnlyWhenOnline() {
        // Robolectric reports an active network by default. The broadcast is delivered on the main
        // looper, so idle() must run before checking.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertStartedPull();

        // A null active network stands for being offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void taskNotifyShowsNotificationAndReportsIt() throws Exception {
        // The first push has pushId 1: its title is "Notice 1" and its text carries the key42 app
        // key set in StandInTest.
        Notification notification = pull(0);
        assertEquals("Notice 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("News for key42", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // Allows 5000 ms between the service's clock read and this one.
        assertEquals(System.currentTimeMillis(), NotificationUtils.getNotificationRequestTimeStamp(context), 5000);
        assertEquals(600000, NotificationUtils.getSyncAterTimeStamp(context));
        // The show report has ReportTime 0, so it is sent during the pull.
        hit("GET /report/show/1");
    }

    @Test
    public void tappingNotificationOpensPageOrDownloadsApp() throws Exception {
        // Running the notification's saved intent through the service simulates the tap.
        run(shadowOf(pull(0).contentIntent).getSavedIntent());
        hit("GET /report/click/1");
        Intent page = shadowOf(context).getNextStartedActivity();
        assertEquals(SMADPage.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url() + "/landing/1", page.getStringExtra("REDIRECT_URI"));
        assertEquals("push", page.getStringExtra("from"));

        // The second push has pushId 2, which is even, so its tap queues app2.apk instead of
        // opening a page.
        run(shadowOf(pull(1).contentIntent).getSavedIntent());
        hit("GET /report/click/2");
        long id = recordOf("app2.apk");
        // The download record keeps the push id with a "pushid_" prefix so the download can later
        // be traced to its push.
        assertEquals("pushid_2", FileDownloadUtils.getPVPushId(id));
        assertEquals(server.url() + "/app2.apk", shadowOf(shadowOf((DownloadManager)
                context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id)).getUri().toString());
    }

    @Test
    public void taskDownloadQueuesApkLinkAndRecordsIt() {
        // The "apk:" prefix is stripped: the queued request's URI is the plain address.
        run(new Intent(context, PullNotificationService.class).setAction("task_download")
                .putExtra("download_url", "apk:" + server.url() + "/pop.apk"));
        long id = recordOf("pop.apk");
        assertEquals(server.url() + "/pop.apk", shadowOf(shadowOf((DownloadManager)
                context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id)).getUri().toString());
    }

    @Test
    public void downloadCompleteStartsInstallerAndLogs() throws Exception {
        // A plain URL with a pvid extra; the pvid is carried through to the completion log.
        run(new Intent(context, PullNotificationService.class).setAction("task_download")
                .putExtra("download_url", server.url() + "/banner.apk").putExtra("pvid", "pv5"));
        // Uses the id found in the record, as the real download manager would send it.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, recordOf("banner.apk")));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a file URI under the external Download folder, not the server URL.
        assertEquals("file://" + Environment.getExternalStorageDirectory() + "/Download/banner.apk",
                install.getData().toString());
        // The log must carry the task's pvid and this action in one POST.
        hit("POST /log", "pvid=pv5", "action=downloadend-banner");
    }
}

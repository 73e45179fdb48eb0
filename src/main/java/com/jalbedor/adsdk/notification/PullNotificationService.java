/*
 * Handles three actions, which IntentService runs one at a time on a worker thread. task_notify
 * sends a pull request, saves the sync interval, shows a notification and reports the view. The
 * notification's click intent carries the raw response back to this service as task_click. That
 * handler parses the response again, sends the click reports and then either starts a download or
 * opens the link. Downloads, whether from a click or from task_download, go to DownloadManager,
 * and FileDownloadUtils records each download under the id that enqueue returns.
 */
package com.jalbedor.adsdk.notification;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.jalbedor.adsdk.LogUtils;
import com.jalbedor.adsdk.URLListContent;
import com.jalbedor.adsdk.URLUtils;
import com.jalbedor.adsdk.Util;
import com.jalbedor.adsdk.banner.SMADPage;
import com.jalbedor.adsdk.data.ClickType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取通知(task_notify)、处理通知点击(task_click)、下载文件(task_download)
 */
public class PullNotificationService extends IntentService {

	public PullNotificationService() {
		super("PullNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Unknown or null actions do nothing. Work here runs off the main thread, so the blocking
		// network calls below are allowed.
		String action = intent.getAction();
		if ("task_notify".equals(action)) {
			pullNotification();
		} else if ("task_click".equals(action)) {
			clickNotification(intent.getStringExtra("response"));
		} else if ("task_download".equals(action)) {
			downloadFile(intent.getStringExtra("download_url"),
					intent.getStringExtra("pvid"), intent.getStringExtra("pushid"));
		}
	}

	private void pullNotification() {
		URLListContent urls = URLUtils.getURLList(this, System.currentTimeMillis());
		// Without a base URL, no request is sent and no timestamp is saved.
		if (urls == null) {
			return;
		}
		NotificationRequest request = NotificationRequest.getRequest(this, Util.APP_KEY);
		request.requestURL = urls.pullurl;
		// The request time is saved before the call, so a failed request still counts as an
		// attempt.
		NotificationUtils.saveNotificationRequestTimeStamp(System.currentTimeMillis(), this);
		String response = LogUtils.sendRequestJson(this, request.requestURL, request.requestBody);

		PullResponse pull = parsePullResponse(response);
		// JSON that cannot be parsed gives null and ends the pull here.
		if (pull == null) {
			return;
		}
		// Only a positive syncAfter overwrites the stored value.
		if (pull.syncAfter > 0) {
			NotificationUtils.saveSyncAterTimeStamp(pull.syncAfter, this);
		}
		// isShow is compared as a string against PullResponse.trueString. optString gives "" for a
		// missing key, so a response without isShow shows nothing.
		if (!PullResponse.trueString.equals(pull.isShow)) {
			return;
		}

		// Each shown notification gets the next persisted id. The id also serves as the
		// PendingIntent request code, which keeps each notification's click intent, and the
		// response it carries, separate from the others.
		int notificationId = NotificationUtils.getNotificationId(this) + 1;
		NotificationUtils.saveNotivicationId(notificationId, this);

		// 点击通知时回到本服务
		Intent click = new Intent(this, PullNotificationService.class);
		click.setAction("task_click");
		// The whole raw response goes inside the click intent, so handling the click needs no
		// further request.
		click.putExtra("response", response);

		Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(pull.titleBeforeExpand)
				.setContentText(pull.description)
				.setSmallIcon(getApplicationInfo().icon)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getService(this, notificationId, click, 0));
		// Vibration is enabled only when shouldVibrate is exactly 1.
		if (pull.shouldVibrate == 1) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.notify(notificationId, builder.build());

		// Show reports are sent only after notify, one request per item. A missing array gives
		// zero items.
		for (PullResponse.ShowReportItem item : pull.showReportUrl) {
			LogUtils.sendReportHttpRequest(this, item.ReportUrl);
		}
	}

	private void clickNotification(String response) {
		PullResponse pull = parsePullResponse(response);
		// Click reports go out before the download or the activity start.
		for (String url : pull.clickReportUrl) {
			LogUtils.sendReportHttpRequest(this, url);
		}

		// A download click never opens a page, and it passes a null pvid together with the pushId.
		if (PullResponse.trueString.equals(pull.isDownApp)) {
			downloadFile(pull.downloadUrl, null, pull.pushId);
			return;
		}

		Intent intent;
		// Only INAPP opens SMADPage, and it sets from to "push" so that the page's close skips the
		// pop-ad broadcast. Any other type hands the URL to whatever app handles ACTION_VIEW.
		if (ClickType.INAPP.equals(pull.clickType)) {
			intent = new Intent(this, SMADPage.class);
			intent.putExtra("REDIRECT_URI", pull.clickUrl);
			intent.putExtra("has_head", pull.webViewActivityHasHead);
			intent.putExtra("from", "push");
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pull.clickUrl));
		}
		// A service has no task of its own, so NEW_TASK is needed to start an activity from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void downloadFile(String url, String pvid, String pushid) {
		if (url.startsWith("apk:")) {
			url = url.substring("apk:".length());
		}
		Uri uri = Uri.parse(url);
		String fileName = uri.getLastPathSegment();

		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		// enqueue returns the id that later identifies this download, and the record below is
		// stored under it.
		long downloadId = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);

		// FileDownloadReceiver 以外部存储目录加上此路径找到文件
		FileDownloadUtils.DownloadFileParams params = new FileDownloadUtils.DownloadFileParams();
		// For "app.apk" the path is "/Download/app.apk".
		params.filePath = "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName;
		FileDownloadUtils.addFileRecord(downloadId, params, pvid, pushid);
	}

	/**
	 * optString and optInt give "" and 0 for missing keys, so the whole parse ends in null only
	 * when the text is not a JSON object or an array entry has the wrong type.
	 */
	static PullResponse parsePullResponse(String json) {
		try {
			JSONObject node = new JSONObject(json);
			PullResponse pull = new PullResponse();
			pull.pushId = node.optString("pushId");
			pull.isShow = node.optString("isShow");
			pull.titleBeforeExpand = node.optString("titleBeforeExpand");
			pull.description = node.optString("description");
			pull.shouldVibrate = node.optInt("shouldVibrate");
			pull.syncAfter = node.optInt("syncAfter");
			pull.isDownApp = node.optString("isDownApp");
			pull.downloadUrl = node.optString("downloadUrl");
			pull.clickType = node.optString("clickType");
			pull.clickUrl = node.optString("clickUrl");
			pull.webViewActivityHasHead = node.optInt("webViewActivityHasHead");

			JSONArray shows = node.optJSONArray("showReportUrl");
			// The arrays are always created, empty when their key is missing, so callers can loop
			// over them without null checks.
			pull.showReportUrl = new PullResponse.ShowReportItem[shows == null ? 0 : shows.length()];
			for (int i = 0; i < pull.showReportUrl.length; i++) {
				pull.showReportUrl[i] = new PullResponse.ShowReportItem();
				// Each show entry must be an object with a ReportUrl key. A non-object entry
				// throws JSONException, which turns the whole result into null.
				pull.showReportUrl[i].ReportUrl = shows.getJSONObject(i).optString("ReportUrl");
			}

			JSONArray clicks = node.optJSONArray("clickReportUrl");
			pull.clickReportUrl = new String[clicks == null ? 0 : clicks.length()];
			for (int i = 0; i < pull.clickReportUrl.length; i++) {
				// Click entries are plain strings, unlike show entries, which are objects.
				pull.clickReportUrl[i] = clicks.getString(i);
			}
			return pull;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}

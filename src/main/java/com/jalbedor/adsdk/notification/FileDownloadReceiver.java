/*
 * Handles a finished DownloadManager download. It looks up the record that FileDownloadUtils holds
 * under the download id. It then sends a "downloadend" log, tagged with the banner pvid or push
 * id, on a background thread and opens the package installer on the file. Downloads that were
 * never registered, or that have an empty path, are ignored.
 */
package com.jalbedor.adsdk.notification;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.jalbedor.adsdk.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FileDownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// -1 is the default when the broadcast carries no id, so such broadcasts stop here.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		if (downloadId == -1) {
			return;
		}
		FileDownloadUtils.DownloadFileParams file =  FileDownloadUtils.getFileRecord(downloadId);
		if (file != null && !TextUtils.isEmpty(file.filePath)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The stored path is appended directly to the external storage root, so it must start
			// with a separator, e.g. "/a.apk".
			String filePath = Environment.getExternalStorageDirectory() + file.filePath;

			String pvpushid = FileDownloadUtils.getPVPushId(downloadId);
			String logType = "downloadend-";
			final List<NameValuePair> paramslog = new ArrayList<NameValuePair>();
			// When no origin is recorded, the action is just "downloadend-" and no id parameter is
			// sent.
			if (pvpushid != null && pvpushid.startsWith("pvid_")) {
				logType += "banner";
				paramslog.add(new BasicNameValuePair("pvid", pvpushid.replace("pvid_", "")));
			} else if (pvpushid != null && pvpushid.startsWith("pushid_")) {
				logType += "push";
				paramslog.add(new BasicNameValuePair("pushid", pvpushid.replace("pushid_", "")));
			}

			paramslog.add(new BasicNameValuePair("action", logType));
			// The network log runs off the main thread, which runs onReceive; any failure is only
			// printed, and the installer still opens.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						LogUtils.sendLogWithoutDeviceInfo(context,paramslog);
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			}).start();
			
			i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

}

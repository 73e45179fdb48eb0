/*
 * Starts PullNotificationService with the "task_notify" action on any received broadcast. It does
 * so only when the stored interval since the last pull has passed and a network is available. The
 * time check reads preferences through the application context.
 */
package com.jalbedor.adsdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbedor.adsdk.Util;

public class SyncADState extends BroadcastReceiver {

	public static final String LASTPULL_KEY = "LastPull_Key";

	public void onReceive(Context context, Intent intent) {
		if (NotificationUtils.checkShouldRequestNotification(context.getApplicationContext(), System.currentTimeMillis())) {
			if (Util.isNetworkAvailable(context)) {
				Intent mServiceIntent = new Intent(context,
						PullNotificationService.class);
				mServiceIntent.setAction("task_notify");
				context.startService(mServiceIntent);
			}

		}
	}

}

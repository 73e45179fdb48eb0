/*
 * Stores in the default SharedPreferences the notification pull schedule, the last notification
 * id, the last install-list upload time and the progress of a background download. It decides from
 * the stored times whether a new pull is due. Every setter writes one key with commit(), which
 * writes synchronously, so the value is saved when the call returns. The two static fields live
 * only in memory and reset whenever the process starts.
 */
package com.jalbedor.adsdk.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class NotificationUtils {
	public static final String NOTIFICATION_TIME_KEY = "notification_time";
	public static final String ASYNC_AFTER_TIME_KEY = "async_after_time";
	public static final String NOTIFICATION_ID_KEY = "notification_ID";
	public static final String SDOWNLOADINGURL_KEY = "sdownloading_url";
	public static final String SDOWNLOADINGSIZE_KEY = "sdownloading_size";
	public static final String SDOWNLOADTOTAL_KEY = "sdownloading_total";
	public static final String LASTUPLOADINSTALLLIST_KEY = "lastuploadinstall";
	public static boolean IsSDownloading = false;
	
	public static long SDLASTDT = 0;

	public static void saveNotificationRequestTimeStamp(long timeStamp,
			Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putLong(NOTIFICATION_TIME_KEY, timeStamp);
		editor.commit();
	}
	
	public static long getNotificationRequestTimeStamp(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// -1 means no pull was recorded, so checkShouldRequestNotification sees a huge gap and
		// asks for a pull at once.
		long time = sp.getLong(NOTIFICATION_TIME_KEY, -1);
		return time;
	}

	public static void saveLastUploadInstallList(long timeStamp,
			Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putLong(LASTUPLOADINSTALLLIST_KEY, timeStamp);
		editor.commit();
	}
	
	public static long getLastUploadInstallList(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// -1 when no upload time has been saved yet.
		long time = sp.getLong(LASTUPLOADINSTALLLIST_KEY, -1);
		return time;
	}
	
	public static void saveSyncAterTimeStamp(long timeStamp, Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putLong(ASYNC_AFTER_TIME_KEY, timeStamp);
		editor.commit();
	}
	
	public static void saveNotivicationId(int notificationId, Context context){
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putInt(NOTIFICATION_ID_KEY, notificationId);
		editor.commit();
	}
	
	public static int getNotificationId(Context context) {
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			// -1 when nothing was saved. The catch returns 1 only if the read throws, e.g. when a
			// value of another type sits under this key.
			int notificatiionId = sp.getInt(NOTIFICATION_ID_KEY, -1);
			return notificatiionId;

		} catch (Exception exp) {
			return 1;
		}
	}
	
	public static long getSyncAterTimeStamp(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to 60000 ms, one minute, until an interval has been saved.
		long time = sp.getLong(ASYNC_AFTER_TIME_KEY, 1 * 60 * 1000);
		return time;
	}
	
	public static String getSDOWNLOADINGURL(Context context) {
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			// An empty string when no URL is stored or the read throws.
			String downloadUrl = sp.getString(SDOWNLOADINGURL_KEY, "");
			return downloadUrl;

		} catch (Exception exp) {
			return "";
		}
	}
	/**
	 * Both this and the total getter return 0 when nothing is stored or the read fails.
	 */
	public static int getSDOWNLOADINGSIZE(Context context) {
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			int downloadingsize = sp.getInt(SDOWNLOADINGSIZE_KEY, 0);
			return downloadingsize;

		} catch (Exception exp) {
			return 0;
		}
	}
	public static int getSDOWNLOADINGTOTAL(Context context) {
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			int downloadingtotal = sp.getInt(SDOWNLOADTOTAL_KEY, 0);
			return downloadingtotal;

		} catch (Exception exp) {
			return 0;
		}
	}
	public static void saveDOWNLOADINGURL(String downloadingUrl, Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putString(SDOWNLOADINGURL_KEY, downloadingUrl);
		editor.commit();
	}
	public static void saveDOWNLOADINGSIZE(int downloadingsize, Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putInt(SDOWNLOADINGSIZE_KEY, downloadingsize);
		editor.commit();
	}
	public static void saveDOWNLOADINGTOTAL(int downloadingtotal, Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putInt(SDOWNLOADTOTAL_KEY, downloadingtotal);
		editor.commit();
	}
	
	/**
	 * A pull is due once the time since the last pull reaches the stored interval. Example: last
	 * pull 1,000,000 ms, interval 60,000. At 1,059,999 the gap is 59,999, so the result is false;
	 * at 1,060,000 it is 60,000, so true. A first run with no saved time is always due. A clock
	 * set back before the last pull gives a negative gap and no pull.
	 */
	public static boolean checkShouldRequestNotification(Context context,long curTimeStamp){
		boolean result = false;
		long lastTime = getNotificationRequestTimeStamp(context);
		long asyncAfterTime = getSyncAterTimeStamp(context);
		if ((curTimeStamp - lastTime) >= asyncAfterTime) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

}

/*
 * Persists the banner sync-after value in the app's default SharedPreferences under
 * BANNER_SYNC_AFTER_KEY, replacing any earlier value.
 */
package com.jalbedor.adsdk.banner;

import android.content.Context;
import android.preference.PreferenceManager;

public class BannerInformationCache {

    public static final String BANNER_SYNC_AFTER_KEY = "banner_sync_after";

    public static void saveSyncAterTimeStamp(int syncAfter, Context context) {
        // commit writes synchronously and blocks the calling thread until the write finishes; its
        // boolean result is not checked.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(BANNER_SYNC_AFTER_KEY, syncAfter).commit();
    }
}

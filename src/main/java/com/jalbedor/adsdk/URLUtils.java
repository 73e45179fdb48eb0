/*
 * Derives the SDK's endpoint URLs from one base URL that the host app sets.
 */
package com.jalbedor.adsdk;

import android.content.Context;

public class URLUtils {

    // 广告服务器地址，由宿主应用设置，如 "http://127.0.0.1:8080"；未设置时为 null
    public static String BASE_URL;

    public static URLListContent getURLList(Context context, long time) {
        // Returning null until BASE_URL is set makes callers such as pullNotification stop before
        // any request.
        if (BASE_URL == null) {
            return null;
        }
        URLListContent urls = new URLListContent();
        urls.popadurl = BASE_URL + "/popad";
        urls.logurl = BASE_URL + "/log";
        urls.pullurl = BASE_URL + "/pull";
        return urls;
    }
}

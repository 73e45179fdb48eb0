/*
 * Bundles what a notification pull needs for one app key. getRequest fills the user agent, body
 * and key but leaves requestURL null.
 */
package com.jalbedor.adsdk.notification;

import android.content.Context;

import com.jalbedor.adsdk.Util;

public class NotificationRequest {
    public String userAgent;
    public String requestBody;
    public String appKey;
   public String requestURL;
    
    public static NotificationRequest getRequest(Context context,String key){
    	NotificationRequest result = new NotificationRequest();
    	// The key is appended after "||" to the default user agent.
    	result.userAgent = Util.getDefaultUserAgentString(context) + "||" + key;
        result.requestBody = Util.getRequestBody(context, 0.0, 0.0,
        		key, null, false ,"");
        result.appKey = key;
    	return result;
    }
}

/*
 * Whenever this broadcast arrives and Util reports a network, it starts PullNotificationService
 * with "task_notify". It skips the time check that SyncADState applies.
 */
package com.jalbedor.adsdk.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbedor.adsdk.Util;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(Util.isNetworkAvailable(context)){
	    	Intent mServiceIntent = new Intent(context, PullNotificationService.class);
	        mServiceIntent.setAction("task_notify");
	        context.startService(mServiceIntent);
    	}
    }

}

/*
 * Broadcast receiver whose constructor and onReceive are both empty, so any delivered broadcast is
 * ignored.
 */
package com.jalbedor.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADBroad extends BroadcastReceiver {
    public ADBroad() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }


}

/*
 * Broadcast receiver with an empty constructor and an empty onReceive, so received broadcasts have
 * no effect.
 */
package com.jalbedor.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ClickInvokeBroad extends BroadcastReceiver {
    public ClickInvokeBroad() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }


}

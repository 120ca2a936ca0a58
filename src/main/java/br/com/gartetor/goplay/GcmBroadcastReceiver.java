/*
 * Forwards each broadcast it receives to GcmIntentService in this app's package by retargeting the
 * same intent, extras included, so the service does the work instead of the receiver.
 */
package br.com.gartetor.goplay;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("MixUse App", "onReceive");
        // Explicitly specify that GcmIntentService will handle the intent.
        context.startService(
                intent.setComponent(
                		new ComponentName(context.getPackageName(), GcmIntentService.class.getName()
                )));

    }
}

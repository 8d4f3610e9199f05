package com.melsatra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the platform's push intents (registration answers and messages) to GCMIntentService.
 */
public class GCMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClass(context, GCMIntentService.class);
        context.startService(service);
    }
}

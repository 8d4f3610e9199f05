package com.melsatra;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Push: registration with the platform and the messages it delivers.
 */
public class GCMIntentService extends IntentService {
    public GCMIntentService() {
        super("GCMIntentService");
    }

    public static void startGCM(Context context) {
    }

    public static void cleanGCM(Context context) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

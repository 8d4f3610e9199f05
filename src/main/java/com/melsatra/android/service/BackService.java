package com.melsatra.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the camera player running while its screen is away.
 */
public class BackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

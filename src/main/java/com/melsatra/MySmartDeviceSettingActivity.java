package com.melsatra;

import android.app.Activity;

/**
 * Settings of a smart device. Only its flag is used: whether it was reached from My Cams (true)
 * or My Views (false).
 */
public class MySmartDeviceSettingActivity extends Activity {
    public static boolean invokeFromMycameraList;
}

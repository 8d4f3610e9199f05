package com.melsatra;

import android.app.Activity;

public class ConfigSmartDevicesActivity extends Activity {
}

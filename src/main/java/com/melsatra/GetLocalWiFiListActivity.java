package com.melsatra;

import android.app.Activity;

public class GetLocalWiFiListActivity extends Activity {
}

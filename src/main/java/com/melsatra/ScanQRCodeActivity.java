package com.melsatra;

import android.app.Activity;

public class ScanQRCodeActivity extends Activity {
}

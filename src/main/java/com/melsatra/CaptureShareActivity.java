package com.melsatra;

import android.app.Activity;

public class CaptureShareActivity extends Activity {
}

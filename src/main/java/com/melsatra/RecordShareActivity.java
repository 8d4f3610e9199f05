package com.melsatra;

import android.app.Activity;

public class RecordShareActivity extends Activity {
}

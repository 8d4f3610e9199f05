package com.melsatra;

import android.app.Activity;

public class RevokeActivity extends Activity {
}

package com.melsatra;

import android.app.Activity;

public class MycamSettingNewActivity extends Activity {
}

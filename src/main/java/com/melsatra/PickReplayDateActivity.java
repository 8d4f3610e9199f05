package com.melsatra;

import android.app.Activity;

public class PickReplayDateActivity extends Activity {
}

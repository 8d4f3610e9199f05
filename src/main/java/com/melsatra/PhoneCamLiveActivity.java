package com.melsatra;

/**
 * A phone used as a camera: its name and online state.
 */
public class PhoneCamLiveActivity extends NVDeviceTitleActivity {
}

package com.melsatra;

/**
 * A smart socket (serial 0300…): its name and online state.
 */
public class MySocketActivity extends NVDeviceTitleActivity {
}

package com.melsatra;

/**
 * A smart switch (serial 2000…): its name and online state.
 */
public class SmartSwitchActivity extends NVDeviceTitleActivity {
}

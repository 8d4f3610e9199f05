package com.melsatra;

/**
 * An air quality sensor (serial 2002…): its name and online state.
 */
public class AirQualityActivity extends NVDeviceTitleActivity {
}

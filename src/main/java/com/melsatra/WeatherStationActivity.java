package com.melsatra;

/**
 * A weather station (serial 2001…): its name and online state.
 */
public class WeatherStationActivity extends NVDeviceTitleActivity {
}

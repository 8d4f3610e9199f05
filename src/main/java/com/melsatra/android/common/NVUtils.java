package com.melsatra.android.common;

import android.content.Context;

import com.belvenix.business.NVBusinessUtil;

/**
 * Firmware capabilities.
 */
public class NVUtils {
    /** Tone (sound) Wi-Fi setup came with rom version 6. */
    public static boolean supportMusicConfig(String romVer, Context ctx) {
        return romVer != null && NVBusinessUtil.getCameraRomVerNum(romVer) >= 6;
    }
}

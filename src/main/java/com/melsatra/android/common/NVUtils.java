package com.melsatra.android.common;

import android.content.Context;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.archos.R;

/**
 * Firmware capabilities.
 */
public class NVUtils {
    /** Tone (sound) Wi-Fi setup came with rom version 6. */
    public static final int MUSIC_CONFIG_MIN_ROM_VER = 6;

    /**
     * True when the firmware can take its Wi-Fi settings as tones; otherwise the notice that it
     * cannot is shown on ctx and false is returned.
     */
    public static boolean supportMusicConfig(String romVer, Context ctx) {
        if (romVer != null && NVBusinessUtil.getCameraRomVerNum(romVer) >= MUSIC_CONFIG_MIN_ROM_VER) {
            return true;
        }
        NVBusinessUtilA.getErrorAlertDialogWithMessage(R.string.addcamstep3_unsupport_musicconfig, ctx).show();
        return false;
    }
}

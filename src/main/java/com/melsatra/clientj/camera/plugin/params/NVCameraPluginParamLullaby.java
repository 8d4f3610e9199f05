/*
 * LULLABY plugin setting. NVCameraPluginInfo sends the song as its ordinal, SONG1 as 0 and SONG3
 * as 2.
 */
package com.melsatra.clientj.camera.plugin.params;

public class NVCameraPluginParamLullaby {
    public enum NVCameraPluginLullabyName {
        SONG1, SONG2, SONG3
    }

    public NVCameraPluginLullabyName name;

    public NVCameraPluginParamLullaby(NVCameraPluginLullabyName name) {
        this.name = name;
    }
}

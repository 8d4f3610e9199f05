/*
 * AUDIO plugin setting; NVCameraPluginInfo sends audioOn as 1 or 0.
 */
package com.melsatra.clientj.camera.plugin.params;

public class NVCameraPluginParamAudio {
    public boolean audioOn;

    public NVCameraPluginParamAudio(boolean audioOn) {
        this.audioOn = audioOn;
    }
}

/*
 * FLIP plugin setting; NVCameraPluginInfo sends flipOn as 1 or 0.
 */
package com.melsatra.clientj.camera.plugin.params;

public class NVCameraPluginParamFlip {
    public boolean flipOn;

    public NVCameraPluginParamFlip(boolean flipOn) {
        this.flipOn = flipOn;
    }
}

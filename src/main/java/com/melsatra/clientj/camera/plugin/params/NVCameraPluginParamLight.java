/*
 * LIGHT plugin setting; NVCameraPluginInfo sends lightOn as 1 or 0.
 */
package com.melsatra.clientj.camera.plugin.params;

public class NVCameraPluginParamLight {
    public boolean lightOn;

    public NVCameraPluginParamLight(boolean lightOn) {
        this.lightOn = lightOn;
    }
}

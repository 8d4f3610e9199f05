package com.melsatra.clientj.camera.plugin.params;

/**
 * A pan and tilt step: left or right by leftDegree, up or down by upDegree.
 */
public class NVCameraPluginParamPTZ {
    public boolean left;
    public int leftDegree;
    public boolean up;
    public int upDegree;

    public NVCameraPluginParamPTZ() {
    }
}

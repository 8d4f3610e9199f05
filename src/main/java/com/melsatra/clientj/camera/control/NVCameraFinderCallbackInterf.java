package com.melsatra.clientj.camera.control;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

/**
 * Events of a LAN search (NVCameraFinderInterf). They arrive on the finder's own thread.
 */
public interface NVCameraFinderCallbackInterf {
    public void onSearchStart();

    /** Once per camera and search; the node has isLocal set and address "host:port" on the LAN. */
    public void onDeviceFound(NVDeviceNode node);

    public void onSearchEnd();

    /** A camera told that its Wi-Fi configuration is done. */
    public void onConfigSucc(String deviceId, String configData);
}

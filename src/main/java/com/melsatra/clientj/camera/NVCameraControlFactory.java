package com.melsatra.clientj.camera;

import com.melsatra.clientj.camera.control.NVCameraControlCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraControllerInterf;
import com.melsatra.clientj.camera.control.NVCameraFinderCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraFinderInterf;
import com.melsatra.clientj.camera.control.impl.NVCameraLANFinder;
import com.melsatra.clientj.camera.control.impl.v3.NVCameraControllerV3;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

/**
 * Makes the camera controllers and LAN finders. init is called once at start (NetViewApp) with
 * the key manager whose credential names the user to cameras and servers.
 */
public class NVCameraControlFactory {
    private static NVKeyManager keyManager;

    public static void init(NVKeyManager km) {
        keyManager = km;
    }

    /** A new finder each call; startSearch runs it. */
    public static NVCameraFinderInterf getCameraFinder(NVCameraFinderCallbackInterf callback) {
        return new NVCameraLANFinder(callback);
    }

    /** A controller for one device, unconnected; connectMedia or connectConfig connects it. */
    public static NVCameraControllerInterf createController(NVKeyManager km, NVDeviceNode deviceNode, NVCameraControlCallbackInterf callback) {
        return new NVCameraControllerV3(km, callback, deviceNode);
    }
}

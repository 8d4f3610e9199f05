package com.melsatra.clientj.camera.control;

/**
 * TCP_LAN: straight to the camera's LAN address. TCP_TRAN: through a transfer server that relays
 * to the camera. UNKNOWN: not connected yet.
 */
public enum NVCameraConnectionType {
    TCP_LAN, TCP_TRAN, UNKNOWN
}

package com.melsatra.common.webapi.api.pojo.response;

/**
 * What anyone may read of a device before adding it: its firmware, the newest firmware for it and
 * whether it is online.
 */
public class NVRestAPIGetDeviceOpenInfoResponse {
    public String currentFirmware;
    public String newestFirmware;
    public Boolean online;
}

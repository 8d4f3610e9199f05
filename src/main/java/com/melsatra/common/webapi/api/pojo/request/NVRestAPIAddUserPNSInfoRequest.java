package com.melsatra.common.webapi.api.pojo.request;

/**
 * The push registration of this device: its UDID and the registration ID the push service gave it.
 */
public class NVRestAPIAddUserPNSInfoRequest {
    public String udid;
    public String regID;

    public NVRestAPIAddUserPNSInfoRequest() {
    }
}

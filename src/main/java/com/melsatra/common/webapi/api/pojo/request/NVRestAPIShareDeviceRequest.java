/*
 * Body of shareDevice. This username sits inside request, apart from the top-level credential
 * username.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIShareDeviceRequest {
    public Long deviceID;
    public String username;

    public NVRestAPIShareDeviceRequest(Long deviceID, String username) {
        this.deviceID = deviceID;
        this.username = username;
    }
}

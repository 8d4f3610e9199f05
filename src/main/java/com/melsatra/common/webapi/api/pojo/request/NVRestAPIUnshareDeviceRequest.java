/*
 * Body of unshareDevice. It has the same shape as the share request, with username nested under
 * request.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIUnshareDeviceRequest {
    public Long deviceID;
    public String username;

    public NVRestAPIUnshareDeviceRequest(Long deviceID, String username) {
        this.deviceID = deviceID;
        this.username = username;
    }
}

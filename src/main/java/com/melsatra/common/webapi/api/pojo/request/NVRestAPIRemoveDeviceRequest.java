/*
 * Body of removeDevice; deviceID goes out as a JSON number.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIRemoveDeviceRequest {
    public Long deviceID;

    public NVRestAPIRemoveDeviceRequest(Long deviceID) {
        this.deviceID = deviceID;
    }
}

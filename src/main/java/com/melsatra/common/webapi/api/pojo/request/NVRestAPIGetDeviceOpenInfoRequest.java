/*
 * Body of getDeviceOpenInfo; the answer arrives as NVRestAPIGetDeviceOpenInfoResponse.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIGetDeviceOpenInfoRequest {
    public Long deviceID;

    public NVRestAPIGetDeviceOpenInfoRequest(Long deviceID) {
        this.deviceID = deviceID;
    }
}

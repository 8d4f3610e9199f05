/*
 * Body of getDeviceShares, answered by NVRestAPIGetDeviceSharesResponse with usernames.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIGetDeviceSharesRequest {
    public Long deviceID;

    public NVRestAPIGetDeviceSharesRequest(Long deviceID) {
        this.deviceID = deviceID;
    }
}

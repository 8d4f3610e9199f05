package com.melsatra.common.webapi.api.pojo.request;

/**
 * One page of a device's motion events, newest first: at most count events older than
 * beforeTime (ms), or the newest ones when beforeTime is null.
 */
public class NVRestAPIGetDeviceEventsRequest {
    public Long deviceID;
    public Long beforeTime;
    public int count;

    public NVRestAPIGetDeviceEventsRequest(Long deviceID, Long beforeTime, int count) {
        this.deviceID = deviceID;
        this.beforeTime = beforeTime;
        this.count = count;
    }
}

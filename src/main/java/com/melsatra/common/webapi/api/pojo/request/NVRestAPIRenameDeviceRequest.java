/*
 * Body of renameDevice. Gson writes deviceID and deviceName under exactly those field names.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIRenameDeviceRequest {
    public Long deviceID;
    public String deviceName;

    public NVRestAPIRenameDeviceRequest(Long deviceID, String deviceName) {
        this.deviceID = deviceID;
        this.deviceName = deviceName;
    }
}

/*
 * Body of addDevice. Gson sends the fields by name, so serialNumber and deviceName are the JSON
 * keys.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIAddDeviceRequest {
    public String serialNumber;
    public String deviceName;

    public NVRestAPIAddDeviceRequest(String serial, String name) {
        this.serialNumber = serial;
        this.deviceName = name;
    }
}

/*
 * Body of getDeviceID; the answer arrives as NVRestAPIGetDeviceIDResponse.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIGetDeviceIDRequest {
    public String serialNumber;

    public NVRestAPIGetDeviceIDRequest(String serial) {
        this.serialNumber = serial;
    }
}

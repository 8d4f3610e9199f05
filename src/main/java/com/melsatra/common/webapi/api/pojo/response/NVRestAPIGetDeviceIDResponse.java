/*
 * Filled by Gson from the response object; deviceID stays null when absent.
 */
package com.melsatra.common.webapi.api.pojo.response;

public class NVRestAPIGetDeviceIDResponse {
    public Long deviceID;
}

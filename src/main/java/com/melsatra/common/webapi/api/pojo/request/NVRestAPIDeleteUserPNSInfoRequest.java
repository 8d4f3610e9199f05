/*
 * Body of deleteUserPNSInfo; the caller sets udid after construction.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIDeleteUserPNSInfoRequest {
    public String udid;

    public NVRestAPIDeleteUserPNSInfoRequest() {
    }
}

package com.melsatra.common.webapi.api.pojo.response;

/**
 * The newest version of this app.
 */
public class NVRestAPIGetClientUpdateResponse {
    public NVClientVersion clientVersion;

    public static class NVClientVersion {
        public int vcode;
        public String vname;
    }
}

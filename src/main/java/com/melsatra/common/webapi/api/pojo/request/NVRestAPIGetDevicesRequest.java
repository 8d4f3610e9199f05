package com.melsatra.common.webapi.api.pojo.request;

/**
 * The devices the user owns, or those other users share with the user.
 */
public class NVRestAPIGetDevicesRequest {
    public enum NVGetDevicesCallType {
        owned, shared
    }

    public enum NVGetDevicesCallVersion {
        v1
    }

    public NVGetDevicesCallType type;
    public NVGetDevicesCallVersion version;

    public NVRestAPIGetDevicesRequest(NVGetDevicesCallType type, NVGetDevicesCallVersion version) {
        this.type = type;
        this.version = version;
    }
}

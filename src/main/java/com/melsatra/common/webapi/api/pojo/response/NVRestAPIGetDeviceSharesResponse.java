package com.melsatra.common.webapi.api.pojo.response;

import java.util.List;

/**
 * The users a device is shared with.
 */
public class NVRestAPIGetDeviceSharesResponse {
    public List<String> usernames;
}

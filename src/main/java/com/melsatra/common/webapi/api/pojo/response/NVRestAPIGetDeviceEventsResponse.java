package com.melsatra.common.webapi.api.pojo.response;

import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;

import java.util.List;

/**
 * A page of motion events, newest first.
 */
public class NVRestAPIGetDeviceEventsResponse {
    public List<NVDeviceEvent> events;
}

/*
 * Body of deleteDeviceEvents. A null deviceID or eventIDs is left out of the JSON, since Gson
 * skips nulls by default.
 */
package com.melsatra.common.webapi.api.pojo.request;

import java.util.List;

public class NVRestAPIDeleteDeviceEventsRequest {
    public Long deviceID;
    public List<String> eventIDs;

    public NVRestAPIDeleteDeviceEventsRequest(Long deviceID, List<String> eventIDs) {
        this.deviceID = deviceID;
        this.eventIDs = eventIDs;
    }
}

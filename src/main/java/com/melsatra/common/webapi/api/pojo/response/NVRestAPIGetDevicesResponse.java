/*
 * Result of getDevices; devices is null when the answer lacks that key.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.util.List;

public class NVRestAPIGetDevicesResponse {
    public List<NVDeviceNode> devices;
}

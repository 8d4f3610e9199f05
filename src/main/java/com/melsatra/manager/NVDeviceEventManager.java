package com.melsatra.manager;

import android.os.Handler;

import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The motion events of a device, a page at a time. Reports to the handler: 18 loading, 19 data
 * changed, 20 done, -10 error (obj NVAPIException).
 */
public class NVDeviceEventManager {
    private final Handler handler;
    private final AmazonClientManager clientManager;
    private final List<NVDeviceEvent> data = new ArrayList<NVDeviceEvent>();

    public NVDeviceEventManager(Handler handler, AmazonClientManager clientManager) {
        this.handler = handler;
        this.clientManager = clientManager;
    }

    public void reset(Long deviceID) {
    }

    public void next(Long deviceID) {
    }

    public void delete(List<NVDeviceEvent> events, Long deviceID) {
    }

    public List<NVDeviceEvent> getData() {
        return data;
    }
}

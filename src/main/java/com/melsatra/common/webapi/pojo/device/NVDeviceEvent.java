package com.melsatra.common.webapi.pojo.device;

/**
 * One motion event of a device. param names its image: "&lt;param&gt;.jpg" in the capture bucket.
 */
public class NVDeviceEvent {
    public String eventID;
    public Long   deviceID;
    /** When it happened, in milliseconds since the epoch. */
    public long   time;
    public String param;
}

package com.melsatra.common.webapi.pojo.device;

/**
 * One device of the user: what the web API knows of it, merged with what the LAN finder saw
 * (isLocal, address).
 */
public class NVDeviceNode {
    public Long    deviceID;
    public String  serialNumber;
    public String  deviceName;
    public String  ownerName;
    public Boolean online;
    public boolean isLocal;
    /** "host:port" of the camera on the LAN. */
    public String  address;
    public String  key;
    public String  serverAddr;
    public String  currentFirmware;
    public String  wifiSSID;
    public Boolean sdcard;
    public Boolean light;
    public Boolean flip;
    public Boolean audio;

    /** A device can be played when it is on the LAN or online through the server. */
    public boolean isPlayable() {
        return isLocal || (online != null && online);
    }
}

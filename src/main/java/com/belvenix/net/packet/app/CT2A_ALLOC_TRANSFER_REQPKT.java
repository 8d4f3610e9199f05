package com.belvenix.net.packet.app;

import com.melsatra.nvs.NVPPacket;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Client to app server: asks for a transfer session to the camera with this serial.
 */
public class CT2A_ALLOC_TRANSFER_REQPKT extends NVPPacket {
    public String clientID;
    public String serialNumber;
    /** 1 live, 2 replay, 3 config, 4 download, as in NVCameraControllerV3.connectMedia. */
    public int taskType;

    @Override
    public int getType() {
        return TYPE_CT2A_ALLOC_TRANSFER_REQ;
    }

    @Override
    protected void writeBody(IoBuffer out) {
        putString(out, clientID);
        putString(out, serialNumber);
        out.putInt(taskType);
    }

    @Override
    protected void readBody(IoBuffer in) {
        clientID = getString(in);
        serialNumber = getString(in);
        taskType = in.getInt();
    }
}

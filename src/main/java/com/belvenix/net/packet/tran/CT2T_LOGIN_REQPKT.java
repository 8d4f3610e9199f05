package com.belvenix.net.packet.tran;

import com.melsatra.nvs.NVPPacket;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Client to transfer server, the first packet of a transfer connection: the raw ticket opened
 * from the app server's answer.
 */
public class CT2T_LOGIN_REQPKT extends NVPPacket {
    public String clientID;
    public String ticket;

    @Override
    public int getType() {
        return TYPE_CT2T_LOGIN_REQ;
    }

    @Override
    protected void writeBody(IoBuffer out) {
        putString(out, clientID);
        putString(out, ticket);
    }

    @Override
    protected void readBody(IoBuffer in) {
        clientID = getString(in);
        ticket = getString(in);
    }
}

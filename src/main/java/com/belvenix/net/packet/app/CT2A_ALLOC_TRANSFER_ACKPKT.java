package com.belvenix.net.packet.app;

import com.belvenix.util.common.ReturnResult;
import com.melsatra.nvs.NVPPacket;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * App server to client: the transfer session's public address and the ticket sealed with the
 * device key (see TranTicketA2C). result is a ReturnResult, sent by ordinal.
 */
public class CT2A_ALLOC_TRANSFER_ACKPKT extends NVPPacket {
    public ReturnResult result = ReturnResult.OK;
    public String publicAddr;
    public int publicPort;
    public byte[] ticket;

    @Override
    public int getType() {
        return TYPE_CT2A_ALLOC_TRANSFER_ACK;
    }

    @Override
    protected void writeBody(IoBuffer out) {
        out.putInt(result.ordinal());
        putString(out, publicAddr);
        out.putInt(publicPort);
        putBytes(out, ticket);
    }

    @Override
    protected void readBody(IoBuffer in) {
        result = ReturnResult.values()[in.getInt()];
        publicAddr = getString(in);
        publicPort = in.getInt();
        ticket = getBytes(in);
    }
}

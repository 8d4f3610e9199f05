package com.belvenix.net.packet.tran;

import com.belvenix.util.common.ReturnResult;
import com.melsatra.nvs.NVPPacket;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Transfer server to client: OK once the session to the camera is ready (camera packets are
 * relayed from then on); any other result refuses the login and the server closes.
 */
public class CT2T_LOGIN_ACKPKT extends NVPPacket {
    public ReturnResult result = ReturnResult.OK;

    @Override
    public int getType() {
        return TYPE_CT2T_LOGIN_ACK;
    }

    @Override
    protected void writeBody(IoBuffer out) {
        out.putInt(result.ordinal());
    }

    @Override
    protected void readBody(IoBuffer in) {
        result = ReturnResult.values()[in.getInt()];
    }
}

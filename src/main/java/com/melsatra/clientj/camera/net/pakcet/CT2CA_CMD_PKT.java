package com.melsatra.clientj.camera.net.pakcet;

import com.melsatra.nvs.NVPPacket;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONArray;

/**
 * Client to camera: a JSON array of command units (Q = unit type, P = parameters), as UTF-8 text.
 */
public class CT2CA_CMD_PKT extends NVPPacket {
    public JSONArray jsonArray;

    @Override
    public int getType() {
        return TYPE_CT2CA_CMD;
    }

    @Override
    protected void writeBody(IoBuffer out) {
        out.put((jsonArray == null ? "[]" : jsonArray.toString()).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void readBody(IoBuffer in) throws Exception {
        byte[] b = new byte[in.remaining()];
        in.get(b);
        jsonArray = new JSONArray(new String(b, StandardCharsets.UTF_8));
    }
}

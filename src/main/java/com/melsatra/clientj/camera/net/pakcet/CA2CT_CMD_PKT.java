package com.melsatra.clientj.camera.net.pakcet;

/**
 * Camera to client: a JSON array of answer units (A = unit type, R = ReturnResult ordinal,
 * P = parameters) or units the camera sends by itself.
 */
public class CA2CT_CMD_PKT extends CT2CA_CMD_PKT {
    @Override
    public int getType() {
        return TYPE_CA2CT_CMD;
    }
}

package com.melsatra.clientj.camera.net.pakcet;

/**
 * Camera to client: one media frame of the selected channel, laid out as CT2CA_DATA_PKT.
 */
public class CA2CT_DATA_PKT extends CT2CA_DATA_PKT {
    @Override
    public int getType() {
        return TYPE_CA2CT_DATA;
    }
}

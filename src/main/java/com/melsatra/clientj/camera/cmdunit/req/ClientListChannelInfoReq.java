package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.BasicCMDUnitReq;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;

/**
 * No parameters; the camera answers with its channels, each read by NVCameraChannelInfo.readFromJSON.
 */
public class ClientListChannelInfoReq extends BasicCMDUnitReq {
    public ClientListChannelInfoReq() {
        super();
        this.Q = CmdUnitConstants.NETVIEW_CT2CA_CLIENT_GET_CHANNEL_INFO_FROM_CAMERA;
    }
}

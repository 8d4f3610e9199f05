/*
 * Builds the discovery unit that NVCameraLANFinder sends. The constructor fixes Q and keeps the
 * list, and writeToJSON copies the list into P just before the base class serializes it.
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.BasicCMDUnitReq;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * P: the MAC addresses of the cameras sought; empty asks every camera to answer.
 */
public class ClientBroadcastDeviceDiscoveryReq extends BasicCMDUnitReq {
    public List<String> macs;

    public ClientBroadcastDeviceDiscoveryReq(List<String> macs) {
        super();
        this.Q = CmdUnitConstants.NETVIEW_CT2CA_CLIENT_BROADCAST_DISCOVERY_TO_CAMERA;
        this.macs = macs;
    }

    @Override
    public JSONObject writeToJSON() {
        // P is rebuilt on every call, so a change to macs between calls shows in the output, and a
        // null list gives an empty P.
        P = new JSONArray();
        if (macs != null) {
            for (String m : macs) {
                P.put(m);
            }
        }
        return super.writeToJSON();
    }
}

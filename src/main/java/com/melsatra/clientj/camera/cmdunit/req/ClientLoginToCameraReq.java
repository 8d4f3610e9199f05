/*
 * Builds the login unit sent to a camera. The four fields are written in a fixed order because the
 * camera reads P by position.
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.BasicCMDUnitReq;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * P: [device key, user, camera address, camera port]. The camera checks the key.
 */
public class ClientLoginToCameraReq extends BasicCMDUnitReq {
    public String key;
    public String jwtToken;
    public String addr;
    public int port;

    public ClientLoginToCameraReq(String key, String jwtToken, String addr, int port) {
        super();
        this.Q = CmdUnitConstants.NETVIEW_CT2CA_CLIENT_LOGIN_TO_CAMERA;
        this.key = key;
        this.jwtToken = jwtToken;
        this.addr = addr;
        this.port = port;
    }

    @Override
    public JSONObject writeToJSON() {
        // Swapping two puts or adding one in between shifts every later position and breaks the
        // login; port goes out as a JSON number, not a string.
        P = new JSONArray().put(key).put(jwtToken).put(addr).put(port);
        return super.writeToJSON();
    }
}

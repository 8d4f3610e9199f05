/*
 * Builds the request that tells the camera which audio direction to use, typed as unit 5.
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.BasicCMDUnitReq;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientUpdateAudioDirectionReq extends BasicCMDUnitReq {
    
    public NVCameraAudioDirection status;
    
    public ClientUpdateAudioDirectionReq() {
        super();
        this.Q = CmdUnitConstants.NETVIEW_CT2CA_CLIENT_UPDATE_AUDIO_DIRECTION_TO_CAMERA;
    }
    
    public ClientUpdateAudioDirectionReq(NVCameraAudioDirection status) {
        this();
        this.status = status;
    }
    
    @Override
    public JSONObject writeToJSON() {
        // P is rebuilt on each write so repeated calls do not append. Its single entry is the enum
        // ordinal, so reordering NVCameraAudioDirection changes what is sent. The no-arg
        // constructor leaves status null, which throws here.
        P = new JSONArray();
        P.put(status.ordinal());
        return super.writeToJSON();
    }
    
}

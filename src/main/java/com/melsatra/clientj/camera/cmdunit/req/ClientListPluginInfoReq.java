/*
 * Builds the plugin-list request. writeToJSON turns both filter lists into plain JSON arrays,
 * indexes as ints and types by enum ordinal, then lets the base class add Q.
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.BasicCMDUnitReq;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * P: [[plugin indexes], [plugin type ordinals]]; an empty (or null) list selects all.
 */
public class ClientListPluginInfoReq extends BasicCMDUnitReq {
    public List<Integer> indexes;
    public List<NVCameraPluginInfo.NVCameraPluginType> types;

    public ClientListPluginInfoReq(List<Integer> indexes, List<NVCameraPluginInfo.NVCameraPluginType> types) {
        super();
        this.Q = CmdUnitConstants.NETVIEW_CT2CA_CLIENT_GET_PLUGIN_INFO_FROM_CAMERA;
        this.indexes = indexes;
        this.types = types;
    }

    @Override
    public JSONObject writeToJSON() {
        JSONArray idx = new JSONArray();
        if (indexes != null) {
            for (Integer i : indexes) {
                idx.put(i.intValue());
            }
        }
        JSONArray tps = new JSONArray();
        if (types != null) {
            for (NVCameraPluginInfo.NVCameraPluginType t : types) {
                // Types are sent by ordinal, so reordering the NVCameraPluginType constants
                // changes what the camera receives.
                tps.put(t.ordinal());
            }
        }
        // Both inner arrays are always present, even when empty; for example, indexes [2] with no
        // types gives P [[2], []].
        P = new JSONArray().put(idx).put(tps);
        return super.writeToJSON();
    }
}

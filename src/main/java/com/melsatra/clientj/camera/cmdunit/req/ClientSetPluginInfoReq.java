/*
 * Builds the plugin-set unit. Each element of plugins is already an encoded plugin array, and
 * writeToJSON nests the elements unchanged in P, in list order.
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.BasicCMDUnitReq;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * P: the plugins to set, each as NVCameraPluginInfo.writeToJSON gives it.
 */
public class ClientSetPluginInfoReq extends BasicCMDUnitReq {
    public List<JSONArray> plugins;

    public ClientSetPluginInfoReq(List<JSONArray> plugins) {
        super();
        this.Q = CmdUnitConstants.NETVIEW_CT2CA_CLIENT_SET_PLUGIN_INFO_TO_CAMERA;
        this.plugins = plugins;
    }

    @Override
    public JSONObject writeToJSON() {
        // Expects a non-null list; an empty list sends P [].
        P = new JSONArray();
        for (JSONArray p : plugins) {
            P.put(p);
        }
        return super.writeToJSON();
    }
}

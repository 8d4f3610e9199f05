package com.melsatra.clientj.camera.cmdunit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One command unit: {"Q": unit type (CmdUnitConstants), "P": [parameters]}. Subclasses fill P in
 * writeToJSON and then call this one.
 */
public class BasicCMDUnitReq {
    public int Q;
    public JSONArray P;

    public BasicCMDUnitReq() {
    }

    public JSONObject writeToJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("Q", Q);
            json.put("P", P == null ? new JSONArray() : P);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}

/*
 * Converts a camera plugin and its setting to and from the short JSON array the camera uses.
 * writeToJSON chooses the values to append from the runtime class of param, while readFromJSON
 * chooses the param class from type, so the two agree only when param matches type. Booleans go
 * out as 1 or 0 and enums as ordinals, so reordering either enum changes what is sent and how
 * received arrays are read.
 */
package com.melsatra.clientj.camera.plugin;

import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamAudio;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamFlip;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamLight;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamLullaby;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamPTZ;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One plugin of a camera and its setting. On the wire: [index, type ordinal, values...] with the
 * values of the param: PTZ left(0/1), leftDegree, up(0/1), upDegree; FLIP, LIGHT and AUDIO on(0/1);
 * LULLABY the song ordinal.
 */
public class NVCameraPluginInfo {
    /**
     * The order is the wire value: readFromJSON indexes values() by the received number, and a
     * number outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public enum NVCameraPluginType {
        PTZ, FLIP, LIGHT, AUDIO, LULLABY
    }

    public int index;
    public NVCameraPluginType type;
    /** One of the NVCameraPluginParam* classes, matching type. */
    public Object param;

    public NVCameraPluginInfo() {
    }

    public JSONArray writeToJSON() {
        // Example: a PTZ step left by 30 and down by 10 at index 0 becomes [0, 0, 1, 30, 0, 10].
        JSONArray json = new JSONArray().put(index).put(type.ordinal());
        if (param instanceof NVCameraPluginParamPTZ) {
            NVCameraPluginParamPTZ p = (NVCameraPluginParamPTZ) param;
            json.put(p.left ? 1 : 0).put(p.leftDegree).put(p.up ? 1 : 0).put(p.upDegree);
        } else if (param instanceof NVCameraPluginParamFlip) {
            json.put(((NVCameraPluginParamFlip) param).flipOn ? 1 : 0);
        } else if (param instanceof NVCameraPluginParamLight) {
            json.put(((NVCameraPluginParamLight) param).lightOn ? 1 : 0);
        } else if (param instanceof NVCameraPluginParamAudio) {
            json.put(((NVCameraPluginParamAudio) param).audioOn ? 1 : 0);
        } else if (param instanceof NVCameraPluginParamLullaby) {
            json.put(((NVCameraPluginParamLullaby) param).name.ordinal());
        }
        // With a null param, or one of a class not listed above, the array is just [index, type],
        // which readFromJSON reads back with a null param.
        return json;
    }

    /** A plugin without values gets a null param. */
    public static NVCameraPluginInfo readFromJSON(JSONArray json) throws JSONException {
        NVCameraPluginInfo info = new NVCameraPluginInfo();
        info.index = json.getInt(0);
        info.type = NVCameraPluginType.values()[json.getInt(1)];
        // Two entries mean no values. A PTZ array shorter than six entries fails in getInt with a
        // JSONException.
        if (json.length() > 2) {
            switch (info.type) {
            case PTZ:
                NVCameraPluginParamPTZ ptz = new NVCameraPluginParamPTZ();
                ptz.left = json.getInt(2) != 0;
                ptz.leftDegree = json.getInt(3);
                ptz.up = json.getInt(4) != 0;
                ptz.upDegree = json.getInt(5);
                info.param = ptz;
                break;
            case FLIP:
                info.param = new NVCameraPluginParamFlip(json.getInt(2) != 0);
                break;
            case LIGHT:
                info.param = new NVCameraPluginParamLight(json.getInt(2) != 0);
                break;
            case AUDIO:
                info.param = new NVCameraPluginParamAudio(json.getInt(2) != 0);
                break;
            case LULLABY:
                info.param = new NVCameraPluginParamLullaby(
                        NVCameraPluginParamLullaby.NVCameraPluginLullabyName.values()[json.getInt(2)]);
                break;
            }
        }
        return info;
    }
}

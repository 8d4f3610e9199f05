/*
 * Numbers the command units exchanged between client and camera and reads a unit's type from its
 * JSON. Requests carry the type under "Q" and answers under "A". parseUnitType checks Q first,
 * then A, and returns 0 when neither key is present, a value no constant here uses.
 */
package com.melsatra.clientj.camera.cmdunit;

import org.json.JSONException;
import org.json.JSONObject;

public class CmdUnitConstants {
    public static final int NETVIEW_CT2CA_CLIENT_LOGIN_TO_CAMERA            = 1;
    public static final int NETVIEW_CT2CA_CLIENT_GET_CHANNEL_INFO_FROM_CAMERA   = 2;
    public static final int NETVIEW_CT2CA_CLIENT_SELECT_CHANNEL_TO_CAMERA      = 3;
    public static final int NETVIEW_CT2CA_CAMERA_UPDATE_REPLAY_TIME_TO_CLIENT = 4;
    public static final int NETVIEW_CT2CA_CLIENT_UPDATE_AUDIO_DIRECTION_TO_CAMERA = 5;
    public static final int NETVIEW_CT2CA_CLIENT_GET_PLUGIN_INFO_FROM_CAMERA = 6;
    public static final int NETVIEW_CT2CA_CLIENT_SET_PLUGIN_INFO_TO_CAMERA = 7;
    public static final int NETVIEW_CT2CA_CLIENT_BROADCAST_DISCOVERY_TO_CAMERA = 8;  // client schedule
    public static final int NETVIEW_CT2CA_CAMERA_BROADCAST_WIFICONFIG_DONE_TO_CLIENT = 9; // camera actively
    public static final int NETVIEW_CT2CA_CAMERA_UPDATE_DOWNLOAD_STATUS_TO_CLIENT  = 10; // camera actively
    
    /*----- json key for req/res -----*/
    private static final String KEY_Q   = "Q";
    private static final String KEY_A   = "A";
    
    /**
     * For example {"Q":5} gives 5, {"A":2} gives 2, {} gives 0, and Q wins if both keys exist; a
     * non-numeric value makes getInt throw JSONException.
     */
    public static int parseUnitType(JSONObject json) throws JSONException {
        if (json.has(KEY_Q)) return json.getInt(KEY_Q);
        else if (json.has(KEY_A)) return json.getInt(KEY_A);
        else return 0;
    }
}

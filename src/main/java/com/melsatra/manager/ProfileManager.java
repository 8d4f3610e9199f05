package com.melsatra.manager;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import org.json.JSONObject;

/**
 * The device the user opened last, the saved configuration (KVDB, loaded once from the files
 * folder and written back by NVBusinessUtilA.saveConfigKVDB) and the session store (sKVDB, kept
 * in memory only).
 */
public class ProfileManager {
    private static ProfileManager instance;
    private NVDeviceNode currentDeviceNode;
    private JSONObject kvdb;
    private JSONObject skvdb = new JSONObject();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public NVDeviceNode getCurrentDeviceNode() {
        return currentDeviceNode;
    }

    public void setCurrentDeviceNode(NVDeviceNode node) {
        this.currentDeviceNode = node;
    }

    public synchronized JSONObject getKVDB() {
        if (kvdb == null) {
            kvdb = NVBusinessUtilA.loadConfigKVDB(NetViewApp.app);
        }
        return kvdb;
    }

    public JSONObject getsKVDB() {
        return skvdb;
    }
}

/*
 * Starts the camera-side stand-ins together: one CameraServer per camera of the seed (serials
 * starting with "1"), the TransferServer, the AppServer (each device's serverAddr) and the
 * FinderResponder (the LAN finder's target, nv.finder.host/nv.finder.port).
 */
package com.melsatra.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class CameraNetwork {
    public final Map<String, CameraServer> cameras = new LinkedHashMap<String, CameraServer>();
    public final Map<String, String> cameraAddrs = new LinkedHashMap<String, String>();
    public final TransferServer transfer = new TransferServer();
    public final AppServer app;
    public final FinderResponder finder;

    /** finderPort 0 takes a free port. */
    public CameraNetwork(JSONObject seed, int finderPort) throws Exception {
        JSONArray devices = seed.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            String serial = devices.getJSONObject(i).getString("serialNumber");
            if (serial.startsWith("1")) {
                cameras.put(serial, new CameraServer(seed, serial));
            }
        }
        app = new AppServer(seed, cameraAddrs, transfer);
        finder = new FinderResponder(seed, cameraAddrs, finderPort);
    }

    public void start() throws Exception {
        for (CameraServer c : cameras.values()) {
            c.start();
            cameraAddrs.put(c.getSerial(), c.getAddress());
        }
        transfer.start();
        app.start();
        finder.start();
    }

    public void stop() throws Exception {
        finder.stop();
        app.stop();
        transfer.stop();
        for (CameraServer c : cameras.values()) {
            c.stop();
        }
    }
}

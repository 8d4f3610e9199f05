/*
 * Stand-in for the cameras' answers to the LAN finder: a UDP responder on this machine that
 * answers each discovery datagram (a CT2CA_CMD_PKT with unit 8) with one CA2CT_CMD_PKT per
 * running camera: its serial, LAN address "host:port", key, and the seed's deviceID, name,
 * firmware and sdcard. MAC filters in the request are not looked at.
 */
package com.melsatra.stubs;

import com.belvenix.util.common.ReturnResult;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.net.pakcet.CA2CT_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;
import com.melsatra.nvs.NVPPacket;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;

public class FinderResponder {
    private final JSONObject seed;
    private final Map<String, String> cameraAddrs;
    private int port;
    private DatagramSocket socket;

    /** cameraAddrs: serial to "host:port" of each camera found on the LAN. */
    public FinderResponder(JSONObject seed, Map<String, String> cameraAddrs, int port) {
        this.seed = seed;
        this.cameraAddrs = cameraAddrs;
        this.port = port;
    }

    public synchronized void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        port = socket.getLocalPort();
        final DatagramSocket s = socket;
        new Thread("FinderResponder") {
            @Override
            public void run() {
                byte[] buf = new byte[64 * 1024];
                while (!s.isClosed()) {
                    try {
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);
                        s.receive(dp);
                        NVPPacket p = NVPPacket.decode(IoBuffer.wrap(buf, 0, dp.getLength()), NVPPacket.DEFAULT_MAX_BODY_LENGTH);
                        if (p instanceof CT2CA_CMD_PKT && asksDiscovery(((CT2CA_CMD_PKT) p).jsonArray)) {
                            for (Map.Entry<String, String> cam : cameraAddrs.entrySet()) {
                                byte[] out = answer(cam.getKey(), cam.getValue()).toBytes();
                                s.send(new DatagramPacket(out, out.length, dp.getSocketAddress()));
                            }
                        }
                    } catch (Exception e) {
                        // closed, or not a discovery
                    }
                }
            }
        }.start();
    }

    public int getPort() {
        return port;
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static boolean asksDiscovery(JSONArray units) throws Exception {
        for (int i = 0; i < units.length(); i++) {
            if (CmdUnitConstants.parseUnitType(units.getJSONObject(i)) == CmdUnitConstants.NETVIEW_CT2CA_CLIENT_BROADCAST_DISCOVERY_TO_CAMERA) {
                return true;
            }
        }
        return false;
    }

    private CA2CT_CMD_PKT answer(String serial, String address) throws Exception {
        JSONObject d = CameraServer.device(seed, serial);
        JSONObject found = new JSONObject().put("serialNumber", serial).put("address", address)
                .put("key", d.getString("key")).put("deviceID", d.getLong("deviceID"))
                .put("deviceName", d.getString("deviceName")).put("firmware", d.getString("firmware"))
                .put("sdcard", d.optBoolean("sdcard", false));
        CA2CT_CMD_PKT pkt = new CA2CT_CMD_PKT();
        pkt.jsonArray = new JSONArray().put(new JSONObject()
                .put("A", CmdUnitConstants.NETVIEW_CT2CA_CLIENT_BROADCAST_DISCOVERY_TO_CAMERA).put("R", ReturnResult.OK.ordinal())
                .put("P", new JSONArray().put(found)));
        return pkt;
    }
}

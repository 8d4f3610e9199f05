/*
 * Runs one LAN search per startSearch call on a thread of its own. It opens a UDP socket, resends
 * the same discovery packet until the timeout or stop, and decodes each reply into device-found or
 * Wi-Fi-config events for the callback. stop and the search thread share the stopped flag and the
 * socket: stop closes the socket to wake a blocked receive. onSearchStart and onSearchEnd bracket
 * each search, and onSearchEnd comes even when the socket fails.
 */
package com.melsatra.clientj.camera.control.impl;

import com.melsatra.app.NVAppConfig;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.control.NVCameraFinderCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraFinderInterf;
import com.melsatra.clientj.camera.control.impl.v3.NVCameraConnectHelper;
import com.melsatra.clientj.camera.net.pakcet.CA2CT_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.nvs.NVPPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds cameras by a discovery datagram (one CT2CA_CMD_PKT) sent to NVAppConfig's finder host and
 * port every 2 s until the timeout. Each camera answers with a unit
 * {"A": 8, "P": [{"serialNumber", "address" "host:port", "key", "deviceID", "deviceName",
 * "firmware", "sdcard"}]}; a unit {"Q": 9, "P": [serial, config data]} tells a Wi-Fi configuration
 * is done.
 */
public class NVCameraLANFinder implements NVCameraFinderInterf {
    /**
     * Resend interval. nextSend starts at 0, so a 5 s timeout sends at about 0, 2 and 4 s, three
     * datagrams in all.
     */
    private static final int RESEND_IN_MS = 2000;

    private NVCameraFinderCallbackInterf callback;
    /**
     * volatile because stop runs on the caller's thread while search reads these fields on the
     * finder thread.
     */
    private volatile boolean stopped = false;
    private volatile DatagramSocket socket;

    public NVCameraLANFinder(NVCameraFinderCallbackInterf callback) {
        this.callback = callback;
    }

    @Override
    public void startSearch(final int timeoutInSecond, final List<String> macs) {
        // Receiving blocks, so the search runs on a new thread and startSearch returns at once.
        new Thread("NVCameraLANFinder") {
            @Override
            public void run() {
                search(timeoutInSecond, macs);
            }
        }.start();
    }

    @Override
    public void stop() {
        // The flag is set before the close, so when the close makes receive throw, the loop and
        // the outer catch already see stopped and print no stack trace.
        stopped = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private void search(int timeoutInSecond, List<String> macs) {
        callback.onSearchStart();
        // Serial numbers already reported in this search, so a camera that answers every resend is
        // reported once.
        Set<String> found = new HashSet<String>();
        try {
            socket = new DatagramSocket();
            // Handles a stop that came before the socket existed: closing it here makes
            // setSoTimeout throw, which ends the search quietly through the catch and the finally
            // block.
            if (stopped) {
                socket.close();
            }
            // The short receive timeout lets the loop check stopped, the deadline and the resend
            // time every quarter second, even when no replies come.
            socket.setSoTimeout(250);
            CT2CA_CMD_PKT req = new CT2CA_CMD_PKT();
            // The packet is built once and reused for every resend.
            req.jsonArray = new JSONArray().put(NVCameraConnectHelper.makeBroadcastDiscovery(macs).writeToJSON());
            byte[] out = req.toBytes();
            InetSocketAddress target = new InetSocketAddress(NVAppConfig.getFinderHost(), NVAppConfig.getFinderPort());
            // timeoutInSecond is widened to long before the multiply, so large values do not
            // overflow an int.
            long end = System.currentTimeMillis() + timeoutInSecond * 1000L;
            long nextSend = 0;
            // 64 KB covers the largest UDP datagram. The buffer is reused, and only dp.getLength()
            // bytes of it are decoded.
            byte[] in = new byte[64 * 1024];
            while (!stopped && System.currentTimeMillis() < end) {
                if (System.currentTimeMillis() >= nextSend) {
                    socket.send(new DatagramPacket(out, out.length, target));
                    nextSend = System.currentTimeMillis() + RESEND_IN_MS;
                }
                DatagramPacket dp = new DatagramPacket(in, in.length);
                try {
                    socket.receive(dp);
                } catch (SocketTimeoutException e) {
                    // No reply within 250 ms: go back and check the deadline and the resend time.
                    continue;
                }
                try {
                    // Packets of other types are ignored. A malformed datagram or unit only prints
                    // a trace, and the loop keeps receiving.
                    NVPPacket pkt = NVPPacket.decode(IoBuffer.wrap(in, 0, dp.getLength()), NVPPacket.DEFAULT_MAX_BODY_LENGTH);
                    if (pkt instanceof CA2CT_CMD_PKT) {
                        handleUnits(((CA2CT_CMD_PKT) pkt).jsonArray, found);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // A failure caused by stop closing the socket is expected and stays silent.
            if (!stopped) {
                e.printStackTrace();
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
            // Reached on every path, so the callback sees the end even after an error or a stop.
            callback.onSearchEnd();
        }
    }

    /**
     * Walks the units of one reply. A unit without P, or with a missing required field, throws;
     * the caller's catch then drops the rest of that reply.
     */
    private void handleUnits(JSONArray units, Set<String> found) throws Exception {
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.getJSONObject(i);
            int type = CmdUnitConstants.parseUnitType(unit);
            JSONArray p = unit.getJSONArray("P");
            // A camera's reply reuses the discovery request's unit type and carries one device
            // object in P[0].
            if (type == CmdUnitConstants.NETVIEW_CT2CA_CLIENT_BROADCAST_DISCOVERY_TO_CAMERA) {
                JSONObject d = p.getJSONObject(0);
                // add returns false for a serial already seen. A stop that lands between receiving
                // the reply and handling it suppresses the report.
                if (found.add(d.getString("serialNumber")) && !stopped) {
                    NVDeviceNode node = new NVDeviceNode();
                    node.serialNumber = d.getString("serialNumber");
                    node.address = d.getString("address");
                    node.key = d.getString("key");
                    // Without deviceID, the serial number parsed as a long is used; a non-numeric
                    // serial then throws and drops that reply.
                    node.deviceID = d.has("deviceID") ? d.getLong("deviceID") : Long.valueOf(node.serialNumber);
                    node.deviceName = d.optString("deviceName", node.serialNumber);
                    node.currentFirmware = d.optString("firmware", null);
                    node.sdcard = d.optBoolean("sdcard", false);
                    // For example, a reply with only serialNumber, address and key yields a node
                    // named after its serial, with no firmware and sdcard false.
                    node.online = false;
                    node.isLocal = true;
                    callback.onDeviceFound(node);
                }
            } else if (type == CmdUnitConstants.NETVIEW_CT2CA_CAMERA_BROADCAST_WIFICONFIG_DONE_TO_CLIENT) {
                // P[0] is passed as the device id string; P[1] is optional and arrives as null
                // when absent. These events are not deduplicated.
                callback.onConfigSucc(p.getString(0), p.optString(1, null));
            }
        }
    }
}

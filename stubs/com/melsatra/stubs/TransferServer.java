/*
 * Stand-in for the transfer (relay) server. The app server allots it a session per ticket; a
 * client that logs in with the ticket (CT2T_LOGIN_REQPKT) gets a connection to the camera, logged
 * in with the device key (and the live channel selected for a live task), then
 * CT2T_LOGIN_ACKPKT OK ("session ready"), and from then on every byte is relayed both ways.
 */
package com.melsatra.stubs;

import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.tran.CT2T_LOGIN_ACKPKT;
import com.belvenix.net.packet.tran.CT2T_LOGIN_REQPKT;
import com.belvenix.util.common.ReturnResult;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.cmdunit.req.ClientLoginToCameraReq;
import com.melsatra.clientj.camera.cmdunit.req.ClientSelectChannelv2Req;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelTaskType;
import com.melsatra.clientj.camera.net.pakcet.CA2CT_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;
import com.melsatra.nvs.NVPPacket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out single-use tickets: allot stores one with a 60-second life, and the first connection
 * that names it removes it, even when that login then fails on an unknown ticket, an expired
 * ticket, a client ID other than the allotted user, an offline camera or a refused camera login.
 * Each of these failures sends a login ack with an error and closes the client socket. On success
 * it sends an OK ack and then forwards the camera's first reply. From then on, two threads copy
 * bytes between the two sockets until either side closes, and then both sockets are closed.
 */
public class TransferServer {
    private static final long TICKET_LIFE_MS = 60 * 1000;

    private int port;
    private ServerSocket server;
    private final Map<String, Allotment> tickets = new ConcurrentHashMap<String, Allotment>();

    private static class Allotment {
        String user, serial, key, cameraAddr;
        int taskType;
        long expires;
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        port = server.getLocalPort();
        final ServerSocket s = server;
        new Thread("TransferServer") {
            @Override
            public void run() {
                while (!s.isClosed()) {
                    try {
                        final Socket client = s.accept();
                        new Thread("TransferServer session") {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }.start();
    }

    public int getPort() {
        return port;
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    /** Called by the app server for each allocation: the one session this ticket opens. */
    public void allot(String ticket, String user, String serial, String key, String cameraAddr, int taskType) {
        Allotment a = new Allotment();
        a.user = user;
        a.serial = serial;
        a.key = key;
        a.cameraAddr = cameraAddr;
        a.taskType = taskType;
        a.expires = System.currentTimeMillis() + TICKET_LIFE_MS;
        tickets.put(ticket, a);
    }

    private void serve(Socket client) {
        Socket camera = null;
        boolean relaying = false;
        try {
            client.setSoTimeout(30 * 1000);
            NVPPacket p = NVPPacket.read(client.getInputStream());
            Allotment a = null;
            if (p instanceof CT2T_LOGIN_REQPKT && ((CT2T_LOGIN_REQPKT) p).ticket != null) {
                a = tickets.remove(((CT2T_LOGIN_REQPKT) p).ticket);
            }
            if (a == null || a.expires < System.currentTimeMillis() || !a.user.equals(((CT2T_LOGIN_REQPKT) p).clientID)) {
                ack(client, ReturnResult.ERR_TRAN_SERVER_PASSWORD_NOT_MATCH);
                return;
            }
            NetviewAddrPair addr = NetviewAddrPair.getInstance(a.cameraAddr);
            camera = new Socket();
            try {
                camera.connect(new InetSocketAddress(addr.addr, addr.port), 5000);
            } catch (IOException e) {
                ack(client, ReturnResult.ERR_DEVICE_NOT_ONLINE);
                return;
            }
            camera.setSoTimeout(30 * 1000);
            CT2CA_CMD_PKT login = new CT2CA_CMD_PKT();
            login.jsonArray = new JSONArray().put(new ClientLoginToCameraReq(a.key, a.user, addr.addr, addr.port).writeToJSON());
            if (a.taskType == 1) {
                login.jsonArray.put(new ClientSelectChannelv2Req(NVMediaChannelTaskType.LIVE, null, 0L, 0L).writeToJSON());
            }
            camera.getOutputStream().write(login.toBytes());
            NVPPacket answer = NVPPacket.read(camera.getInputStream());
            if (!(answer instanceof CA2CT_CMD_PKT) || !loginAccepted(((CA2CT_CMD_PKT) answer).jsonArray)) {
                ack(client, ReturnResult.ERR_PAIR_AUTH_FAILED);
                return;
            }
            ack(client, ReturnResult.OK);
            client.getOutputStream().write(answer.toBytes());
            client.setSoTimeout(0);
            camera.setSoTimeout(0);
            final Socket c = client, cam = camera;
            Thread up = new Thread("TransferServer relay") {
                @Override
                public void run() {
                    relay(c, cam);
                }
            };
            up.start();
            relaying = true;
            relay(camera, client);
        } catch (Exception e) {
            // the client or the camera went away
        } finally {
            if (!relaying) {
                close(camera);
                close(client);
            }
        }
    }

    private static boolean loginAccepted(JSONArray units) throws Exception {
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.getJSONObject(i);
            if (CmdUnitConstants.parseUnitType(u) == CmdUnitConstants.NETVIEW_CT2CA_CLIENT_LOGIN_TO_CAMERA) {
                return u.optInt("R", -1) == ReturnResult.OK.ordinal();
            }
        }
        return false;
    }

    private static void ack(Socket client, ReturnResult result) throws IOException {
        CT2T_LOGIN_ACKPKT ack = new CT2T_LOGIN_ACKPKT();
        ack.result = result;
        client.getOutputStream().write(ack.toBytes());
        client.getOutputStream().flush();
        if (result != ReturnResult.OK) {
            client.close();
        }
    }

    /** Copies from one side to the other until either closes, then closes both. */
    private static void relay(Socket from, Socket to) {
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}

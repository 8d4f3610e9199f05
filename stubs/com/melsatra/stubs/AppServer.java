/*
 * Stand-in for the app server that allocates transfer sessions (CT2A_ALLOC_TRANSFER_REQPKT). It
 * checks the device (seed), that the user owns it or has it shared (asked of the web API stand-in
 * at each request), and that it is online with a running camera; then it allots a ticket on the
 * transfer server and answers with the transfer server's public address and port and the ticket
 * sealed with the device key (seal).
 * Results are ReturnResult codes.
 */
package com.melsatra.stubs;

import com.belvenix.net.packet.app.CT2A_ALLOC_TRANSFER_ACKPKT;
import com.belvenix.net.packet.app.CT2A_ALLOC_TRANSFER_REQPKT;
import com.belvenix.util.common.ReturnResult;
import com.melsatra.nvs.NVPPacket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {
    private final JSONObject seed;
    private final Map<String, String> cameraAddrs;
    private final TransferServer transfer;
    private volatile WebApiServer accounts;
    private int port;
    private ServerSocket server;

    /** cameraAddrs: serial to "host:port" of each running camera; transfer: started. */
    public AppServer(JSONObject seed, Map<String, String> cameraAddrs, TransferServer transfer) {
        this.seed = seed;
        this.cameraAddrs = cameraAddrs;
        this.transfer = transfer;
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", port));
        port = server.getLocalPort();
        final ServerSocket s = server;
        new Thread("AppServer") {
            @Override
            public void run() {
                while (!s.isClosed()) {
                    try (Socket client = s.accept()) {
                        client.setSoTimeout(10 * 1000);
                        NVPPacket p = NVPPacket.read(client.getInputStream());
                        if (p instanceof CT2A_ALLOC_TRANSFER_REQPKT) {
                            client.getOutputStream().write(allocate((CT2A_ALLOC_TRANSFER_REQPKT) p).toBytes());
                        }
                    } catch (Exception e) {
                        // closed, or a bad request
                    }
                }
            }
        }.start();
    }

    /** The web API stand-in that holds the owners and shares. */
    public void setAccounts(WebApiServer accounts) {
        this.accounts = accounts;
    }

    public int getPort() {
        return port;
    }

    /** What the web API hands out as each device's serverAddr. */
    public String getAddress() {
        return "127.0.0.1:" + port;
    }

    public synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    private CT2A_ALLOC_TRANSFER_ACKPKT allocate(CT2A_ALLOC_TRANSFER_REQPKT req) throws Exception {
        CT2A_ALLOC_TRANSFER_ACKPKT ack = new CT2A_ALLOC_TRANSFER_ACKPKT();
        JSONObject d = null;
        JSONArray devices = seed.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("serialNumber").equals(req.serialNumber)) {
                d = devices.getJSONObject(i);
            }
        }
        if (d == null) {
            ack.result = ReturnResult.ERR_DEVICE_NOT_EXISTS;
        } else if (accounts == null || !accounts.mayUse(d.getLong("deviceID"), req.clientID)) {
            ack.result = ReturnResult.ERR_DEVICE_USER_NOT_MATCH;
        } else if (!d.optBoolean("online") || cameraAddrs.get(req.serialNumber) == null) {
            ack.result = ReturnResult.ERR_DEVICE_NOT_ONLINE;
        } else if (transfer == null || transfer.getPort() == 0) {
            ack.result = ReturnResult.ERR_NO_TRAN_SERVER_AVAILABLE;
        } else {
            String ticket = UUID.randomUUID().toString();
            String key = d.getString("key");
            transfer.allot(ticket, req.clientID, req.serialNumber, key, cameraAddrs.get(req.serialNumber), req.taskType);
            ack.publicAddr = "127.0.0.1";
            ack.publicPort = transfer.getPort();
            ack.ticket = seal(ticket, key.getBytes());
        }
        return ack;
    }

    /** The ticket as the client opens it (TranTicketA2C.decode): AES-GCM with the first 16 bytes of the key's SHA-256, IV first. */
    public static byte[] seal(String ticket, byte[] deviceKey) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] h = MessageDigest.getInstance("SHA-256").digest(deviceKey);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(h, 0, 16, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = c.doFinal(ticket.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[12 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 12);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Talks to the app server over a fresh TCP socket per request: it sends one request packet, reads
 * one reply packet and closes. Any failure comes back as null rather than an exception, so callers
 * only check for null.
 */
package com.melsatra.clientj.camera.control.impl.v1.net;

import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.app.CT2A_ALLOC_TRANSFER_ACKPKT;
import com.belvenix.net.packet.app.CT2A_ALLOC_TRANSFER_REQPKT;
import com.belvenix.util.common.ReturnResult;
import com.melsatra.nvs.NVPPacket;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Requests to the app server, one short TCP connection each.
 */
public class RequestMaker {
    /**
     * Used for both the connect and the read timeout, so a silent server can cost up to 30 s at
     * each step.
     */
    private static final int TIMEOUT_IN_MS = 30 * 1000;

    private NetviewAddrPair appServer;

    public RequestMaker(NetviewAddrPair appServer) {
        this.appServer = appServer;
    }

    /**
     * Asks for a transfer session to the camera. Returns the answer, or null when the server
     * refuses (e.g. ERR_DEVICE_NOT_ONLINE) or cannot be reached.
     */
    public CT2A_ALLOC_TRANSFER_ACKPKT doTCPTran2(String user, String serial, int taskType, String key) {
        CT2A_ALLOC_TRANSFER_REQPKT req = new CT2A_ALLOC_TRANSFER_REQPKT();
        req.clientID = user;
        req.serialNumber = serial;
        req.taskType = taskType;
        Socket socket = new Socket();
        try {
            // The server address is read on every call, so one RequestMaker can serve many
            // requests.
            socket.connect(new InetSocketAddress(appServer.addr, appServer.port), TIMEOUT_IN_MS);
            socket.setSoTimeout(TIMEOUT_IN_MS);
            OutputStream out = socket.getOutputStream();
            out.write(req.toBytes());
            out.flush();
            // Blocks until a whole packet arrives or the read timeout fires; a reply of any other
            // packet type counts as a refusal.
            NVPPacket pkt = NVPPacket.read(socket.getInputStream());
            if (!(pkt instanceof CT2A_ALLOC_TRANSFER_ACKPKT)) {
                return null;
            }
            CT2A_ALLOC_TRANSFER_ACKPKT ack = (CT2A_ALLOC_TRANSFER_ACKPKT) pkt;
            System.out.println("TranSessionAlloc result: " + ack.result);
            // A non-OK result is logged above and then dropped, so the caller cannot tell a
            // refusal from a network failure.
            if (ack.result != ReturnResult.OK) {
                return null;
            }
            return ack;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early returns, so the socket is always closed.
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}

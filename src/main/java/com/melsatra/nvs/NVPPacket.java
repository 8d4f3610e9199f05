package com.melsatra.nvs;

import com.belvenix.net.packet.app.CT2A_ALLOC_TRANSFER_ACKPKT;
import com.belvenix.net.packet.app.CT2A_ALLOC_TRANSFER_REQPKT;
import com.belvenix.net.packet.tran.CT2T_LOGIN_ACKPKT;
import com.belvenix.net.packet.tran.CT2T_LOGIN_REQPKT;
import com.melsatra.clientj.camera.net.pakcet.CA2CT_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CA2CT_DATA_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_DATA_PKT;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * One NVP packet. A frame is the magic 'N' 'V', one byte of packet type, a 4-byte big-endian body
 * length, then the body. The same frames travel on TCP (camera, app server, transfer server) and
 * one per datagram on UDP (LAN finder).
 */
public abstract class NVPPacket {
    public static final int HEADER_LENGTH = 7;
    public static final int DEFAULT_MAX_BODY_LENGTH = 4 * 1024 * 1024;

    public static final int TYPE_CT2CA_CMD = 0x01;
    public static final int TYPE_CA2CT_CMD = 0x02;
    public static final int TYPE_CT2CA_DATA = 0x03;
    public static final int TYPE_CA2CT_DATA = 0x04;
    public static final int TYPE_CT2A_ALLOC_TRANSFER_REQ = 0x11;
    public static final int TYPE_CT2A_ALLOC_TRANSFER_ACK = 0x12;
    public static final int TYPE_CT2T_LOGIN_REQ = 0x21;
    public static final int TYPE_CT2T_LOGIN_ACK = 0x22;

    public abstract int getType();

    protected abstract void writeBody(IoBuffer out);

    protected abstract void readBody(IoBuffer in) throws Exception;

    /** The whole frame, ready to write. */
    public IoBuffer encode() {
        IoBuffer buf = IoBuffer.allocate(256).setAutoExpand(true);
        buf.put((byte) 'N').put((byte) 'V').put((byte) getType()).putInt(0);
        writeBody(buf);
        buf.putInt(3, buf.position() - HEADER_LENGTH);
        return buf.flip();
    }

    public static NVPPacket create(int type) {
        switch (type) {
        case TYPE_CT2CA_CMD: return new CT2CA_CMD_PKT();
        case TYPE_CA2CT_CMD: return new CA2CT_CMD_PKT();
        case TYPE_CT2CA_DATA: return new CT2CA_DATA_PKT();
        case TYPE_CA2CT_DATA: return new CA2CT_DATA_PKT();
        case TYPE_CT2A_ALLOC_TRANSFER_REQ: return new CT2A_ALLOC_TRANSFER_REQPKT();
        case TYPE_CT2A_ALLOC_TRANSFER_ACK: return new CT2A_ALLOC_TRANSFER_ACKPKT();
        case TYPE_CT2T_LOGIN_REQ: return new CT2T_LOGIN_REQPKT();
        case TYPE_CT2T_LOGIN_ACK: return new CT2T_LOGIN_ACKPKT();
        default: throw new IllegalArgumentException("unknown packet type " + type);
        }
    }

    /**
     * Decodes the frame at the buffer's position. Returns null, with the position unchanged, while
     * the frame is not complete; throws IllegalArgumentException for a bad magic, length or body.
     */
    public static NVPPacket decode(IoBuffer in, int maxBodyLength) {
        if (in.remaining() < HEADER_LENGTH) {
            return null;
        }
        int start = in.position();
        if (in.get(start) != 'N' || in.get(start + 1) != 'V') {
            throw new IllegalArgumentException("bad magic");
        }
        int type = in.get(start + 2) & 0xff;
        int length = in.getInt(start + 3);
        if (length < 0 || length > maxBodyLength) {
            throw new IllegalArgumentException("bad length " + length);
        }
        if (in.remaining() < HEADER_LENGTH + length) {
            return null;
        }
        NVPPacket pkt = create(type);
        int oldLimit = in.limit();
        in.position(start + HEADER_LENGTH).limit(start + HEADER_LENGTH + length);
        try {
            pkt.readBody(in);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad body of packet type " + type, e);
        } finally {
            in.limit(oldLimit).position(start + HEADER_LENGTH + length);
        }
        return pkt;
    }

    /** Reads one frame from a blocking stream. */
    public static NVPPacket read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[HEADER_LENGTH];
        in.readFully(header);
        int length = IoBuffer.wrap(header).getInt(3);
        if (length < 0 || length > DEFAULT_MAX_BODY_LENGTH) {
            throw new IOException("bad length " + length);
        }
        byte[] frame = new byte[HEADER_LENGTH + length];
        System.arraycopy(header, 0, frame, 0, HEADER_LENGTH);
        in.readFully(frame, HEADER_LENGTH, length);
        try {
            return decode(IoBuffer.wrap(frame), DEFAULT_MAX_BODY_LENGTH);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public byte[] toBytes() {
        IoBuffer buf = encode();
        byte[] b = new byte[buf.remaining()];
        buf.get(b);
        return b;
    }

    /** A string is a 2-byte length then UTF-8; null is written as length 0xffff. */
    protected static void putString(IoBuffer out, String s) {
        if (s == null) {
            out.putUnsignedShort(0xffff);
        } else {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.putUnsignedShort(b.length).put(b);
        }
    }

    protected static String getString(IoBuffer in) {
        int len = in.getUnsignedShort();
        if (len == 0xffff) {
            return null;
        }
        byte[] b = new byte[len];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Bytes are a 4-byte length then the bytes; null is written as length -1. */
    protected static void putBytes(IoBuffer out, byte[] b) {
        if (b == null) {
            out.putInt(-1);
        } else {
            out.putInt(b.length).put(b);
        }
    }

    protected static byte[] getBytes(IoBuffer in) {
        int len = in.getInt();
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        in.get(b);
        return b;
    }
}

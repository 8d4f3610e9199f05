/*
 * Turns NVP packets into bytes and bytes into packets for a MINA filter chain. The factory holds a
 * name used in every error message and two body-length caps, and it gives each session its own
 * encoder and decoder that read these fields. The decoder relies on CumulativeProtocolDecoder,
 * which calls doDecode in a loop over the bytes gathered for the session. NVPPacket.decode returns
 * null while no whole frame is present, and doDecode turns that into the signal to wait for the
 * next read.
 */
package com.melsatra.nvs.minaprots;

import com.melsatra.nvs.NVPPacket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderException;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * MINA codec of the NVP frames (see NVPPacket). The decoder keeps the bytes of a frame split over
 * several reads and hands on every whole frame of a read that joins several. The encoder takes a
 * packet or an already encoded frame (IoBuffer).
 */
public class NVPMINACodecFactory implements ProtocolCodecFactory {
    private final String name;
    private final int maxEncodeLength;
    private final int maxDecodeLength;

    /** The lengths cap a frame's body on each side; 0 takes NVPPacket.DEFAULT_MAX_BODY_LENGTH. */
    public NVPMINACodecFactory(String name, int maxEncodeLength, int maxDecodeLength) {
        this.name = name;
        // A zero or negative argument falls back to the default, and each side is resolved on its
        // own. For example, new NVPMINACodecFactory("x", 0, 4096) encodes bodies up to
        // DEFAULT_MAX_BODY_LENGTH but decodes bodies only up to 4096.
        this.maxEncodeLength = maxEncodeLength > 0 ? maxEncodeLength : NVPPacket.DEFAULT_MAX_BODY_LENGTH;
        this.maxDecodeLength = maxDecodeLength > 0 ? maxDecodeLength : NVPPacket.DEFAULT_MAX_BODY_LENGTH;
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return new ProtocolEncoderAdapter() {
            @Override
            public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
                IoBuffer buf;
                if (message instanceof NVPPacket) {
                    buf = ((NVPPacket) message).encode();
                } else if (message instanceof IoBuffer) {
                    // A buffer is passed through untouched, so the caller must supply it already
                    // framed with its header; the bytes from its position to its limit count as
                    // the whole frame.
                    buf = (IoBuffer) message;
                } else {
                    throw new ProtocolEncoderException(name + ": cannot encode " + message);
                }
                // The body length is the remaining bytes less HEADER_LENGTH. A buffer of exactly
                // HEADER_LENGTH + maxEncodeLength bytes passes, while one byte more throws, and in
                // that case nothing is written.
                if (buf.remaining() - NVPPacket.HEADER_LENGTH > maxEncodeLength) {
                    throw new ProtocolEncoderException(name + ": packet too long");
                }
                out.write(buf);
            }
        };
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return new CumulativeProtocolDecoder() {
            @Override
            protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
                NVPPacket pkt;
                try {
                    // An IllegalArgumentException from decode is rethrown as a
                    // ProtocolDecoderException that carries the factory name, so the filter chain
                    // reports it as a decoding error.
                    pkt = NVPPacket.decode(in, maxDecodeLength);
                } catch (IllegalArgumentException e) {
                    throw new ProtocolDecoderException(name + ": " + e.getMessage(), e);
                }
                if (pkt == null) {
                    // Returning false ends the loop for this read, and the base class keeps the
                    // bytes not yet consumed until more arrive.
                    return false;
                }
                out.write(pkt);
                // Returning true makes the base class call doDecode again while bytes remain, so
                // one read that holds several frames yields them one after another.
                return true;
            }
        };
    }
}

/*
 * Turns one media frame into the packet body and back, as a 14-byte header followed by the raw
 * data. readBody takes every remaining byte as data, so one body holds exactly one frame.
 */
package com.melsatra.clientj.camera.net.pakcet;

import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVCameraMediaFrame;
import com.melsatra.nvs.NVPPacket;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Client to camera: one media frame (the talk audio). Body: media type ordinal, key frame flag,
 * 8-byte timestamp, 2-byte width and height, then the data.
 */
public class CT2CA_DATA_PKT extends NVPPacket {
    public NVCameraMediaFrame mediaFrame;

    @Override
    public int getType() {
        return TYPE_CT2CA_DATA;
    }

    @Override
    protected void writeBody(IoBuffer out) {
        // Example: 320 bytes of audio (160 samples, 20 ms at 8 kHz) give a 334-byte body.
        out.put((byte) mediaFrame.mediaType.ordinal());
        out.put((byte) (mediaFrame.keyFrame ? 1 : 0));
        out.putLong(mediaFrame.timestamp);
        out.putUnsignedShort(mediaFrame.width);
        out.putUnsignedShort(mediaFrame.height);
        out.put(mediaFrame.data);
    }

    @Override
    protected void readBody(IoBuffer in) {
        mediaFrame = new NVCameraMediaFrame();
        // The first byte indexes values(), so any value but 0 or 1, negative ones included, throws
        // ArrayIndexOutOfBoundsException.
        mediaFrame.mediaType = NVCameraChannelInfo.NVMediaChannelMediaType.values()[in.get()];
        mediaFrame.keyFrame = in.get() != 0;
        mediaFrame.timestamp = in.getLong();
        mediaFrame.width = in.getUnsignedShort();
        mediaFrame.height = in.getUnsignedShort();
        mediaFrame.data = new byte[in.remaining()];
        in.get(mediaFrame.data);
    }
}

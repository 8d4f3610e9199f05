package com.melsatra.android.media;

import android.graphics.Bitmap;
import android.util.Log;

import com.melsatra.clientj.camera.media.NVCameraMediaFrame;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

/**
 * Decodes the camera's H.264 frames (Annex B) with JCodec into Bitmaps.
 */
public class NVH264FrameDecoder {
    private static final String TAG = "NVH264FrameDecoder";
    private H264Decoder decoder = new H264Decoder();
    private byte[][] buffer;
    private int bufW, bufH;

    /** The picture of the frame, or null when it cannot be decoded (yet). */
    public Bitmap decode(NVCameraMediaFrame frame) {
        // the frame tells its size; without it room for 1080p is kept
        int w = frame.width > 0 ? frame.width : 1920;
        int h = frame.height > 0 ? frame.height : 1080;
        w = (w + 15) & ~15;
        h = (h + 15) & ~15;
        if(buffer == null || w != bufW || h != bufH) {
            buffer = Picture.create(w, h, ColorSpace.YUV420J).getData();
            bufW = w;
            bufH = h;
        }
        Picture yuv;
        try {
            yuv = decoder.decodeFrame(ByteBuffer.wrap(frame.data), buffer);
        } catch (Exception e) {
            Log.w(TAG, "undecodable frame", e);
            return null;
        }
        if(yuv == null) {
            return null;
        }
        if(yuv.getCrop() != null) {
            yuv = yuv.cropped();
        }
        int pw = yuv.getWidth();
        int ph = yuv.getHeight();
        Picture rgb = Picture.create(pw, ph, ColorSpace.RGB);
        ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
        byte[] data = rgb.getPlaneData(0);
        int[] argb = new int[pw * ph];
        for(int i = 0, j = 0; i < argb.length; i++, j += 3) {
            // JCodec keeps samples signed, offset by -128
            argb[i] = 0xff000000 | ((data[j] + 128) << 16) | ((data[j + 1] + 128) << 8) | (data[j + 2] + 128);
        }
        return Bitmap.createBitmap(argb, pw, ph, Bitmap.Config.ARGB_8888);
    }
}

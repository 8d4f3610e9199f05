package com.melsatra.clientj.camera.media;

/**
 * One media frame. VIDEO data is H.264 Annex B (a key frame carries SPS and PPS); AUDIO data is
 * 16-bit little-endian PCM, mono, 8 kHz. timestamp is ms since 1970, the recording time in
 * replay and download. width and height are 0 for audio.
 */
public class NVCameraMediaFrame {
    public static final int AUDIO_SAMPLE_RATE = 8000;

    public NVCameraChannelInfo.NVMediaChannelMediaType mediaType;
    public long timestamp;
    public boolean keyFrame;
    public int width;
    public int height;
    public byte[] data;

    public NVCameraMediaFrame() {
    }

    public NVCameraMediaFrame(NVCameraChannelInfo.NVMediaChannelMediaType mediaType, long timestamp, byte[] data) {
        this.mediaType = mediaType;
        this.timestamp = timestamp;
        this.data = data;
    }
}

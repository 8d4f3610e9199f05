/*
 * Records a camera stream to an MP4 in two stages: writeVideo and writeAudio append raw frames to
 * the H.264 and PCM files while the stream runs, and finish closes them and muxes both into the
 * MP4 at the video path. Video is taken only from the first key frame on, and that frame also
 * opens the audio file, so audio arriving earlier is dropped and both tracks start together. The
 * length, timestamp and key flag of each frame are kept in memory so mux can cut the H.264 file
 * back into packets. The writes and finish are synchronized, so stream threads and a closing
 * thread may call them at once, and any write error sets failed, which stops further writes and
 * makes finish return false.
 */
package com.melsatra.android.media;

import android.util.Log;

import com.melsatra.clientj.camera.media.NVCameraMediaFrame;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the received H.264 (from its first key frame) and PCM to their files as they come, and
 * muxes both into the MP4 at the video path when finished.
 */
public class NVMediaRecorder {
    private static final String TAG = "NVMediaRecorder";
    /**
     * The H.264 and PCM files are opened, and so overwritten, only when the first key frame
     * arrives.
     */
    private final String videoPath, h264Path, audioPath;
    private FileOutputStream h264Out, audioOut;
    /** size, timestamp and key flag of each frame written */
    private final List<long[]> frames = new ArrayList<long[]>();
    /**
     * Taken from the last video frame that reported a size; stays 0 when none did, and mux uses it
     * as the track size.
     */
    private int width, height;
    private long audioBytes;
    private boolean failed = false;

    public NVMediaRecorder(String videoPath, String h264Path, String audioPath) {
        this.videoPath = videoPath;
        this.h264Path = h264Path;
        this.audioPath = audioPath;
    }

    public synchronized void writeVideo(NVCameraMediaFrame frame) {
        // Until h264Out is open every non-key frame is skipped, so the H.264 file begins with a
        // key frame.
        if(failed || (h264Out == null && !frame.keyFrame)) {
            return;
        }
        try {
            if(h264Out == null) {
                h264Out = new FileOutputStream(h264Path);
                audioOut = new FileOutputStream(audioPath);
            }
            h264Out.write(frame.data);
            // The entry is added only after its bytes were written, so mux can read the file back
            // in these lengths in the same order.
            frames.add(new long[] { frame.data.length, frame.timestamp, frame.keyFrame ? 1 : 0 });
            if(frame.width > 0) {
                width = frame.width;
                height = frame.height;
            }
        } catch (IOException e) {
            Log.e(TAG, "write " + h264Path, e);
            failed = true;
        }
    }

    public synchronized void writeAudio(NVCameraMediaFrame frame) {
        // Audio waits for the first key frame, which is what opens audioOut.
        if(failed || audioOut == null) {
            return;
        }
        try {
            audioOut.write(frame.data);
            audioBytes += frame.data.length;
        } catch (IOException e) {
            Log.e(TAG, "write " + audioPath, e);
            failed = true;
        }
    }

    /** Closes the files and muxes the MP4; false when nothing was recorded or it failed. */
    public synchronized boolean finish() {
        try {
            if(h264Out == null) {
                return false;
            }
            h264Out.close();
            audioOut.close();
            // Clearing h264Out makes a second finish return false instead of closing and muxing
            // again.
            h264Out = null;
            if(failed) {
                return false;
            }
            mux();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "mux " + videoPath, e);
            return false;
        }
    }

    private void mux() throws IOException {
        SeekableByteChannel out = NIOUtils.writableChannel(new File(videoPath));
        DataInputStream in = new DataInputStream(new FileInputStream(h264Path));
        try {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            MuxerTrack video = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
            // Timestamps become relative to the first recorded frame in a timescale of 1000;
            // frames at 5000, 5040 and 5080 get pts 0, 40 and 80, each lasting 40.
            long first = frames.get(0)[1];
            for(int i = 0; i < frames.size(); i++) {
                long[] f = frames.get(i);
                byte[] data = new byte[(int) f[0]];
                in.readFully(data);
                // a frame lasts until the next one; the last one as long as the one before
                long duration = i + 1 < frames.size() ? frames.get(i + 1)[1] - f[1]
                        : (i > 0 ? f[1] - frames.get(i - 1)[1] : 100);
                // Duration is kept at least 1, so equal or backward timestamps never give a zero
                // or negative duration.
                video.addFrame(Packet.createPacket(ByteBuffer.wrap(data), f[1] - first, 1000, Math.max(1, duration), i,
                        f[2] == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            }
            // The PCM file is added as one mono 16-bit little-endian track at the camera's sample
            // rate, and only when some audio was written.
            if(audioBytes > 0) {
                muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(NVCameraMediaFrame.AUDIO_SAMPLE_RATE))
                        .addSamples(NIOUtils.fetchFromFile(new File(audioPath)));
            }
            muxer.finish();
        } finally {
            in.close();
            out.close();
        }
    }
}

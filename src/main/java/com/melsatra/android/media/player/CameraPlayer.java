/*
 * Drives one camera session: start makes an AudioTrack and the controller and connects on a thread
 * of its own, the controller then calls back onMediaFrame, onStreamCount and the other callbacks
 * from its threads, and close tears it all down. Audio frames go to the AudioTrack unless talking,
 * video frames are decoded from a key frame on and drawn on the bound view, and both go to the
 * recorder while one is set. State shared across those threads lives in volatile fields, and
 * several methods copy such a field into a local first so it cannot turn null between the check
 * and the use. Each event the screen sees is a Message with a numeric code posted through send to
 * the bound handler, and nothing is posted while no handler is bound.
 */
package com.melsatra.android.media.player;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.belvenix.util.common.ReturnResult;
import com.melsatra.android.media.NVH264FrameDecoder;
import com.melsatra.android.media.NVMediaRecorder;
import com.melsatra.clientj.camera.NVCameraControlFactory;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.control.NVCameraConnectionType;
import com.melsatra.clientj.camera.control.NVCameraControlCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraControllerInterf;
import com.melsatra.clientj.camera.control.NVStreamCounterInterf.NVStreamCounterResultFormat;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;
import com.melsatra.clientj.camera.media.NVCameraMediaFrame;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.widget.VideoPlayView;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Plays one camera: its controller, the decoded picture on a VideoPlayView, audio, talk and
 * recording. Reports to the bound handler with the camera screen's message codes.
 */
public class CameraPlayer implements NVCameraControlCallbackInterf {
    private static final String TAG = "CameraPlayer";
    /** PCM frames written while talking: 40 ms of 16-bit mono at 8 kHz. */
    private static final int TALK_FRAME_BYTES = 640;

    /** The serial of the camera this player plays. */
    public String PLAYER_NAME;

    private NVDeviceNode node;
    private NVKeyManager keyManager;
    /**
     * Only task type 2 hands startTime to connectMedia; any other type connects without it.
     */
    private int taskType = 1;
    private Long startTime;

    private volatile VideoPlayView view;
    private volatile Handler handler;
    private volatile NVCameraControllerInterf controller;

    private volatile boolean active = false;
    private volatile boolean closed = false;
    private volatile boolean connecting = false;
    /**
     * Keeps end from sending more than one ending code; onSDCardState sets it too, so a later
     * disconnect sends nothing.
     */
    private volatile boolean ended = false;
    private volatile boolean sdStateEnded = false;
    /**
     * Turns true at the first drawn frame and is never reset; startTalk and startRecord need it.
     */
    private volatile boolean playing = false;
    private volatile boolean voip = false;
    /**
     * Holds decoding back until a key frame; leaving VoIP mode sets it again, as the frames in
     * between were skipped.
     */
    private volatile boolean needKeyFrame = true;
    private boolean replayClockStarted = false;
    private int qualityLevel = 0;
    private int videoW, videoH;
    /**
     * onMediaFrame adds to it and onStreamCount takes and resets it, both under this object's
     * lock.
     */
    private long bytesReceived = 0;

    private NVH264FrameDecoder decoder = new NVH264FrameDecoder();
    private AudioTrack audioTrack;

    private volatile boolean talking = false;
    private Thread talkThread;

    private String videoPath, h264Path, aacPath;
    private volatile NVMediaRecorder recorder;

    public boolean isActive() {
        return active && !closed;
    }

    public boolean isVoIPOn() {
        return voip;
    }

    /**
     * In VoIP mode the screen is away: audio and talk go on, the picture is not decoded. Leaving
     * it, the player reports its state to the handler it was bound to again, from connecting on so
     * that the screen shows the player, and draws from the next key frame.
     */
    public void changeVoIPMode(boolean on) {
        voip = on;
        if(!on) {
            needKeyFrame = true;
            if(playing) {
                send(3, null);
                if(videoW > 0) {
                    // The size is sent again only if a frame was decoded before; while talking, 11
                    // is sent and a running recording is not reported.
                    send(23, videoW, videoH, null);
                }
                send(6, null);
                if(talking) {
                    send(11, null);
                } else if(recorder != null) {
                    send(13, null);
                }
            }
        }
    }

    public void bind(VideoPlayView view, Handler handler) {
        this.view = view;
        this.handler = handler;
    }

    public void init(NVDeviceNode node, NVKeyManager keyManager, int taskType, Long startTime) {
        this.node = node;
        this.keyManager = keyManager;
        this.taskType = taskType;
        this.startTime = startTime;
        PLAYER_NAME = node.serialNumber;
    }

    public NVCameraControllerInterf getCameraController() {
        return controller;
    }

    public CameraPlayer getPlayerController() {
        return this;
    }

    public void setRecordPath(String videoPath, String h264Path, String aacPath) {
        this.videoPath = videoPath;
        this.h264Path = h264Path;
        this.aacPath = aacPath;
    }

    /** The level is the video level asked of the camera; the stream is switched at once. */
    public void setMediaQualityLevel(int level) {
        // The same level returns early so no channel change is asked for; while still connecting
        // only the level is stored, for the next mediaSet call.
        if(level == qualityLevel) {
            return;
        }
        qualityLevel = level;
        NVCameraControllerInterf c = controller;
        if(c != null && !connecting) {
            c.changeChannel(mediaSet(), null, null);
        }
    }

    /**
     * Audio is always asked for at level 0; only the video level follows setMediaQualityLevel.
     */
    private Map<NVMediaChannelMediaType, Integer> mediaSet() {
        Map<NVMediaChannelMediaType, Integer> set = new EnumMap<NVMediaChannelMediaType, Integer>(NVMediaChannelMediaType.class);
        set.put(NVMediaChannelMediaType.VIDEO, qualityLevel);
        set.put(NVMediaChannelMediaType.AUDIO, 0);
        return set;
    }

    /** Connects to the camera (live or replay, as init said) on a thread of its own. */
    public void start() {
        // Returns at once when already started, already closed, or before init set the node.
        if(active || closed || node == null) {
            return;
        }
        active = true;
        connecting = true;
        send(3, null);
        // The buffer is at least AUDIO_SAMPLE_RATE bytes, which in 16-bit mono is half a second of
        // sound, or the platform minimum when that is larger.
        int size = Math.max(AudioTrack.getMinBufferSize(NVCameraMediaFrame.AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), NVCameraMediaFrame.AUDIO_SAMPLE_RATE);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, NVCameraMediaFrame.AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        audioTrack.play();
        // Made before the thread starts, so close and the callbacks can reach it while the connect
        // is under way.
        controller = NVCameraControlFactory.createController(keyManager, node, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    // The result is known only when connectMedia returns, so it runs here off the
                    // caller's thread; an exception counts as a failure.
                    ok = controller.connectMedia(taskType, mediaSet(), taskType == 2 ? startTime : null, null);
                } catch (Exception e) {
                    Log.e(TAG, "connect failed", e);
                }
                connecting = false;
                // A close that came during the connect is honoured here by closing the connection
                // just made.
                if(closed) {
                    controller.closeConnection();
                } else if(!ok) {
                    end(4);
                } else {
                    // On success a frames-per-second counter is asked for; its results arrive at
                    // onStreamCount.
                    controller.setCounter(1, NVStreamCounterResultFormat.FRAMES_PER_SECOND, true, true, true);
                }
            }
        }, "CameraPlayer-" + PLAYER_NAME).start();
    }

    public void close() {
        if(closed) {
            return;
        }
        // Set first, so onMediaFrame, onDisconnected and onStreamCount stop reacting while the
        // rest of close runs.
        closed = true;
        stopTalkThread();
        // The recorder is detached before the thread so onMediaFrame feeds it no more; closing the
        // connection and muxing run on that thread instead of the caller's.
        final NVMediaRecorder rec = recorder;
        recorder = null;
        final NVCameraControllerInterf c = controller;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(c != null) {
                    c.closeConnection();
                }
                if(rec != null) {
                    rec.finish();
                }
            }
        }).start();
        if(audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        active = false;
        // the screen leaves a stopped stream unless the camera's SD state already returned it to ready
        if(playing && !sdStateEnded) {
            send(10, null);
        }
        // 15 goes out on every close, after 10 when that is sent.
        send(15, null);
    }

    public void startTalk() {
        final NVCameraControllerInterf c = controller;
        // Talk needs a playing stream and a controller, and starts only once.
        if(!playing || talking || c == null) {
            return;
        }
        talking = true;
        c.setAudioDirection(NVCameraAudioDirection.CLIENT_TO_CAMERA);
        talkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The record buffer is at least four talk frames, 2560 bytes, or the platform
                // minimum when larger.
                int size = Math.max(AudioRecord.getMinBufferSize(NVCameraMediaFrame.AUDIO_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), TALK_FRAME_BYTES * 4);
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, NVCameraMediaFrame.AUDIO_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                try {
                    record.startRecording();
                    long begin = System.currentTimeMillis();
                    long sent = 0;
                    while(talking) {
                        byte[] pcm = new byte[TALK_FRAME_BYTES];
                        int n = record.read(pcm, 0, pcm.length);
                        // A read error or end of data ends the loop, and the finally block then
                        // releases the microphone.
                        if(n <= 0) {
                            break;
                        }
                        c.writeMediaFrame(new NVCameraMediaFrame(NVMediaChannelMediaType.AUDIO, System.currentTimeMillis(), pcm));
                        // keep to the sample rate when the source gives its samples at once
                        sent += n;
                        // Elapsed audio time is sent bytes over 2 bytes per sample and the sample
                        // rate; at 8000 Hz, 25 frames of 640 bytes make 16000 bytes, so the loop
                        // waits until 1000 ms after begin.
                        long wait = begin + sent * 1000 / (NVCameraMediaFrame.AUDIO_SAMPLE_RATE * 2) - System.currentTimeMillis();
                        if(wait > 0) {
                            Thread.sleep(wait);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "talk", e);
                } finally {
                    record.release();
                }
            }
        }, "CameraPlayer-talk");
        talkThread.start();
        send(11, null);
    }

    public void stopTalk() {
        if(!talking) {
            return;
        }
        stopTalkThread();
        NVCameraControllerInterf c = controller;
        if(c != null) {
            c.setAudioDirection(NVCameraAudioDirection.CAMERA_TO_CLIENT);
        }
        send(12, null);
    }

    private void stopTalkThread() {
        // Clearing talking ends the loop, interrupt wakes the pacing sleep, and join waits up to a
        // second for the thread to release the microphone.
        talking = false;
        if(talkThread != null) {
            talkThread.interrupt();
            try {
                talkThread.join(1000);
            } catch (InterruptedException e) {
            }
            talkThread = null;
        }
    }

    /** Records from the next key frame to the paths of setRecordPath. */
    public void startRecord() {
        // Recording needs a playing stream, setRecordPath called first, and no recording already
        // running.
        if(!playing || recorder != null || videoPath == null) {
            return;
        }
        // The third path is handed on as the recorder's audio path.
        recorder = new NVMediaRecorder(videoPath, h264Path, aacPath);
        send(13, null);
    }

    /** Muxes the MP4 at videoPath on a thread, then reports 16. */
    public void stopRecord() {
        final NVMediaRecorder rec = recorder;
        if(rec == null) {
            return;
        }
        // Cleared before the thread so onMediaFrame stops feeding it while finish closes and
        // muxes.
        recorder = null;
        send(12, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 16 is sent only when the MP4 was made; an empty or failed recording sends
                // nothing more.
                if(rec.finish()) {
                    send(16, null);
                }
            }
        }, "CameraPlayer-mux").start();
    }

    private void send(int what, Object obj) {
        send(what, 0, 0, obj);
    }

    private void send(int what, int arg1, int arg2, Object obj) {
        // Read once, so an unbind on another thread between the check and the call cannot leave a
        // null.
        Handler h = handler;
        if(h != null) {
            h.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    private void end(int what) {
        // At most one ending code per player, and none once it is closed.
        if(!ended && !closed) {
            ended = true;
            send(what, null);
        }
    }

    @Override
    public void onConnected(NVCameraConnectionType type) {
        Log.d(TAG, "connected " + type);
    }

    @Override
    public void onDisconnected(NVCameraConnectionType type) {
        if(closed) {
            return;
        }
        if(connecting) {
            // ends a transfer connect still waiting for the camera; the connect reports it
            controller.closeConnection();
        } else {
            // After the first drawn frame a disconnect ends with 14; before it, with 4, the same
            // code a failed connect sends.
            end(playing ? 14 : 4);
        }
    }

    @Override
    public void onTransferLogin(ReturnResult result) {
    }

    @Override
    public void onCommandResult(int unitType, ReturnResult result) {
        if(result != ReturnResult.OK) {
            Log.w(TAG, "camera answered " + unitType + ": " + result);
        }
    }

    @Override
    public void onChannelInfos(List<NVCameraChannelInfo> channels) {
    }

    @Override
    public void onPluginInfo(NVCameraPluginInfo info) {
        send(18, info);
    }

    @Override
    public void onAudioDirection(NVCameraAudioDirection direction) {
    }

    @Override
    public void onReplayTime(long startInSecond) {
        // 25 is sent with the start time on every call, and once more with null after the first
        // one.
        send(25, Long.valueOf(startInSecond));
        if(!replayClockStarted) {
            replayClockStarted = true;
            send(25, null);
        }
    }

    @Override
    public void onSDCardState(int state) {
        // AVAILABLE only opens the replay; every other state ends it
        if(state != 1) {
            ended = true;
            sdStateEnded = true;
            send(24, Integer.valueOf(state));
        }
    }

    @Override
    public void onMediaFrame(NVCameraMediaFrame frame) {
        if(closed || frame.data == null) {
            return;
        }
        synchronized (this) {
            bytesReceived += frame.data.length;
        }
        // Read once so a stopRecord on another thread cannot clear it between the check and the
        // write.
        NVMediaRecorder rec = recorder;
        if(frame.mediaType == NVMediaChannelMediaType.AUDIO) {
            if(rec != null) {
                rec.writeAudio(frame);
            }
            AudioTrack track = audioTrack;
            // While talking the camera's sound is not played; the track is read once because close
            // sets the field to null.
            if(track != null && !talking) {
                track.write(frame.data, 0, frame.data.length);
            }
            return;
        }
        // Video is recorded before the VoIP and key-frame checks, so recording goes on in VoIP
        // mode and while waiting for a key frame.
        if(rec != null) {
            rec.writeVideo(frame);
        }
        if(voip || (needKeyFrame && !frame.keyFrame)) {
            return;
        }
        // Cleared at the first key frame even if decoding it fails, so the frames after it are
        // decoded too.
        needKeyFrame = false;
        Bitmap bitmap = decoder.decode(frame);
        VideoPlayView v = view;
        if(bitmap == null || v == null) {
            return;
        }
        v.setFrame(bitmap);
        // 23 goes out only when the decoded size changes, such as from 0x0 to 1280x720 at the
        // first frame.
        if(bitmap.getWidth() != videoW || bitmap.getHeight() != videoH) {
            videoW = bitmap.getWidth();
            videoH = bitmap.getHeight();
            send(23, videoW, videoH, null);
        }
        if(!playing) {
            // 6 is sent once, at the first frame drawn on a view.
            playing = true;
            send(6, null);
        }
    }

    @Override
    public void onStreamCount(NVStreamCounterResultFormat format, long total, long video, long audio) {
        if(closed) {
            return;
        }
        long bytes;
        synchronized (this) {
            // Taken and reset under the same lock onMediaFrame adds under, so no bytes are counted
            // twice or lost.
            bytes = bytesReceived;
            bytesReceived = 0;
        }
        // The frame rate becomes a level: 0 or less gives 0, 1 to 2 gives 1, 3 to 4 gives 2, 5 and
        // more gives 3; 4 fps gives 2.
        int level = video <= 0 ? 0 : video < 3 ? 1 : video < 5 ? 2 : 3;
        send(17, Integer.valueOf(level));
        // Bytes are divided by 1024 with the remainder dropped, so 150000 bytes show as 146.
        send(31, video + " fps " + (bytes / 1024) + " KB/s");
        send(27, Long.valueOf(bytes));
    }
}

package com.melsatra.android.media.player;

import android.os.Handler;

import com.melsatra.clientj.camera.control.NVCameraControllerInterf;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.widget.VideoPlayView;

/**
 * Plays one camera: its controller, the decoded picture on a VideoPlayView, audio, talk and
 * recording. Reports to the bound handler.
 */
public class CameraPlayer {
    /** The serial of the camera this player plays. */
    public String PLAYER_NAME;

    public boolean isActive() {
        return false;
    }

    public boolean isVoIPOn() {
        return false;
    }

    public void changeVoIPMode(boolean on) {
    }

    public void close() {
    }

    public void bind(VideoPlayView view, Handler handler) {
    }

    public void init(NVDeviceNode node, NVKeyManager keyManager, int taskType, Long startTime) {
        PLAYER_NAME = node.serialNumber;
    }

    public NVCameraControllerInterf getCameraController() {
        return null;
    }

    public CameraPlayer getPlayerController() {
        return this;
    }

    public void setRecordPath(String videoPath, String h264Path, String aacPath) {
    }

    public void setMediaQualityLevel(int level) {
    }
}

package com.melsatra.clientj.camera.control;

import com.belvenix.util.common.ReturnResult;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVCameraMediaFrame;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;

import java.util.List;

/**
 * What a camera controller reports. Every method is called on a network or timer thread, never
 * the UI thread, so an implementation posts to its Handler.
 */
public interface NVCameraControlCallbackInterf {
    /** The TCP connection to the camera (TCP_LAN) or the transfer server (TCP_TRAN) is open. */
    public void onConnected(NVCameraConnectionType type);

    /**
     * The connection closed, from either side; no more frames come. On TCP_TRAN, calling
     * closeConnection here also ends a connectMedia still waiting for the session.
     */
    public void onDisconnected(NVCameraConnectionType type);

    /** The transfer server's answer to the CT2T login; OK means the camera session is ready. */
    public void onTransferLogin(ReturnResult result);

    /**
     * The camera's answer to a command unit (unitType from CmdUnitConstants), e.g. a refused login
     * (ERR_PAIR_AUTH_FAILED, the camera then closes) or a command before the login
     * (ERR_USER_NOT_AUTH_BY_SESSION). Called for every answer, before the calls below.
     */
    public void onCommandResult(int unitType, ReturnResult result);

    /** Answer to readChannels; getCurrentChannelInfos returns the same list from now on. */
    public void onChannelInfos(List<NVCameraChannelInfo> channels);

    /** One call per plugin of a list (readPlugins, and after a live connect) or set answer. */
    public void onPluginInfo(NVCameraPluginInfo info);

    public void onAudioDirection(NVCameraAudioDirection direction);

    /** Replay: the time in seconds since 1970 the camera starts playing from. */
    public void onReplayTime(long startInSecond);

    /**
     * Replay and download: the camera's SD state, 0 UNAVAILABLE, 1 AVAILABLE, 2 PLAYTOEND,
     * 3 OUTOFRANGE. 1 comes when the stream starts; 0, 2 and 3 end it (no more frames).
     */
    public void onSDCardState(int state);

    /** A video (H.264) or audio (PCM) frame from the camera. */
    public void onMediaFrame(NVCameraMediaFrame frame);

    /**
     * Every period of setCounter: the counts received in the format asked; -1 for a stream whose
     * flag was false. total covers video and audio.
     */
    public void onStreamCount(NVStreamCounterInterf.NVStreamCounterResultFormat format, long total, long video, long audio);
}

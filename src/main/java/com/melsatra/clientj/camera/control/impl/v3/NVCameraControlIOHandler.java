/*
 * MINA handler for one controller connection. Session open and close become onConnected and
 * onDisconnected, media packets are counted and passed on, command packets are split into units,
 * and a transfer login ack sets tranSessionReady. It keeps the latest channel list for
 * getCurrentChannelInfos and reads the counters given by setCounters, which may still be null. All
 * callbacks run on the MINA IO thread.
 */
package com.melsatra.clientj.camera.control.impl.v3;

import com.belvenix.net.packet.tran.CT2T_LOGIN_ACKPKT;
import com.belvenix.util.common.ReturnResult;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.control.NVCameraConnectionType;
import com.melsatra.clientj.camera.control.NVCameraControlCallbackInterf;
import com.melsatra.clientj.camera.control.NVStreamCounterInterf;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.net.pakcet.CA2CT_CMD_PKT;
import com.melsatra.clientj.camera.net.pakcet.CA2CT_DATA_PKT;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads what the camera (or the transfer server) sends on one connection and hands it to the
 * control callback. Answer units are {"A": unit type, "R": ReturnResult ordinal, "P": [...]}.
 */
public class NVCameraControlIOHandler extends IoHandlerAdapter {
    /**
     * Fixed per connection and passed to every connect and disconnect callback.
     */
    public final NVCameraConnectionType connectionType;
    /**
     * Written on the IO thread and read by the controller's thread, hence volatile; true only
     * after an OK transfer login.
     */
    public volatile boolean tranSessionReady = false;
    /**
     * Replaced as a whole by each channel answer and never changed in place, so a reader sees
     * either the old list or the new one.
     */
    public volatile List<NVCameraChannelInfo> currentChannels;

    private NVCameraControlCallbackInterf callback;
    private volatile NVStreamCounterInterf videoCounter;
    private volatile NVStreamCounterInterf audioCounter;
    private volatile NVStreamCounterInterf totalCounter;

    public NVCameraControlIOHandler(NVCameraControlCallbackInterf callback, NVCameraConnectionType connectionType) {
        this.callback = callback;
        this.connectionType = connectionType;
    }

    /**
     * Any counter may be null, which turns counting off for that stream.
     */
    public void setCounters(NVStreamCounterInterf video, NVStreamCounterInterf audio, NVStreamCounterInterf total) {
        this.videoCounter = video;
        this.audioCounter = audio;
        this.totalCounter = total;
    }

    @Override
    public void sessionOpened(IoSession session) {
        callback.onConnected(connectionType);
    }

    @Override
    public void sessionClosed(IoSession session) {
        callback.onDisconnected(connectionType);
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        cause.printStackTrace();
        // Closing the session after an error makes MINA call sessionClosed, so the callback also
        // gets onDisconnected.
        session.closeNow();
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        if (message instanceof CA2CT_DATA_PKT) {
            CA2CT_DATA_PKT pkt = (CA2CT_DATA_PKT) message;
            // Any frame that is not VIDEO is counted as audio.
            NVStreamCounterInterf counter = pkt.mediaFrame.mediaType == NVCameraChannelInfo.NVMediaChannelMediaType.VIDEO
                    ? videoCounter : audioCounter;
            if (counter != null) {
                counter.count(pkt.mediaFrame.data.length);
            }
            if (totalCounter != null) {
                // The byte counts use the frame payload length, not the packet size.
                totalCounter.count(pkt.mediaFrame.data.length);
            }
            callback.onMediaFrame(pkt.mediaFrame);
        } else if (message instanceof CA2CT_CMD_PKT) {
            JSONArray units = ((CA2CT_CMD_PKT) message).jsonArray;
            for (int i = 0; i < units.length(); i++) {
                // Units are handled in order. One that throws stops the rest of that packet and
                // goes to exceptionCaught, which closes the session.
                handleUnit(units.getJSONObject(i));
            }
        } else if (message instanceof CT2T_LOGIN_ACKPKT) {
            ReturnResult result = ((CT2T_LOGIN_ACKPKT) message).result;
            // A later non-OK ack sets the flag back to false.
            tranSessionReady = result == ReturnResult.OK;
            callback.onTransferLogin(result);
        }
    }

    private void handleUnit(JSONObject unit) throws Exception {
        int type = CmdUnitConstants.parseUnitType(unit);
        // A unit without R reads as ordinal 0.
        ReturnResult result = ReturnResult.values()[unit.optInt("R", 0)];
        callback.onCommandResult(type, result);
        JSONArray p = unit.optJSONArray("P");
        // Failed answers and answers without P stop after onCommandResult, so the typed callbacks
        // below see only successful data.
        if (result != ReturnResult.OK || p == null) {
            return;
        }
        switch (type) {
        case CmdUnitConstants.NETVIEW_CT2CA_CLIENT_GET_CHANNEL_INFO_FROM_CAMERA:
            List<NVCameraChannelInfo> channels = new ArrayList<NVCameraChannelInfo>();
            for (int i = 0; i < p.length(); i++) {
                channels.add(NVCameraChannelInfo.readFromJSON(p.getJSONArray(i)));
            }
            // Stored before the callback, so getCurrentChannelInfos already returns this list from
            // inside onChannelInfos.
            currentChannels = channels;
            callback.onChannelInfos(channels);
            break;
        case CmdUnitConstants.NETVIEW_CT2CA_CLIENT_SELECT_CHANNEL_TO_CAMERA:
        // A select answer and later download status updates both carry the SD state in P[0]; an
        // empty P reports nothing.
        case CmdUnitConstants.NETVIEW_CT2CA_CAMERA_UPDATE_DOWNLOAD_STATUS_TO_CLIENT:
            if (p.length() > 0) {
                callback.onSDCardState(p.getInt(0));
            }
            break;
        case CmdUnitConstants.NETVIEW_CT2CA_CAMERA_UPDATE_REPLAY_TIME_TO_CLIENT:
            callback.onReplayTime(p.getLong(0));
            break;
        case CmdUnitConstants.NETVIEW_CT2CA_CLIENT_UPDATE_AUDIO_DIRECTION_TO_CAMERA:
            // P[0] is an NVCameraAudioDirection ordinal; a value out of range throws.
            callback.onAudioDirection(NVCameraAudioDirection.values()[p.getInt(0)]);
            break;
        case CmdUnitConstants.NETVIEW_CT2CA_CLIENT_GET_PLUGIN_INFO_FROM_CAMERA:
        case CmdUnitConstants.NETVIEW_CT2CA_CLIENT_SET_PLUGIN_INFO_TO_CAMERA:
            // Each element of P is one plugin array, so a list of three plugins gives three
            // onPluginInfo calls.
            for (int i = 0; i < p.length(); i++) {
                callback.onPluginInfo(NVCameraPluginInfo.readFromJSON(p.getJSONArray(i)));
            }
            break;
        // Other unit types get only onCommandResult.
        default:
            break;
        }
    }
}

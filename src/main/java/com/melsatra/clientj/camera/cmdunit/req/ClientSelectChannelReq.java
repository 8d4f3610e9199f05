/*
 * Builds the channel-select unit from a task type, a list of media types and a time window.
 * writeToJSON encodes the enums by ordinal and fills absent times with 0 before the base class
 * adds Q.
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.BasicCMDUnitReq;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * P: [task type ordinal, [media type ordinals], start second, end second]; every media type at
 * level 0.
 */
public class ClientSelectChannelReq extends BasicCMDUnitReq {
    /**
     * Required: writeToJSON calls ordinal() on it with no null check.
     */
    public NVCameraChannelInfo.NVMediaChannelTaskType taskType;
    public List<NVCameraChannelInfo.NVMediaChannelMediaType> mediaTypes;
    public Long start;
    public Long end;

    public ClientSelectChannelReq(NVCameraChannelInfo.NVMediaChannelTaskType taskType,
            List<NVCameraChannelInfo.NVMediaChannelMediaType> mediaTypes, Long start, Long end) {
        super();
        this.Q = CmdUnitConstants.NETVIEW_CT2CA_CLIENT_SELECT_CHANNEL_TO_CAMERA;
        this.taskType = taskType;
        this.mediaTypes = mediaTypes;
        this.start = start;
        this.end = end;
    }

    @Override
    public JSONObject writeToJSON() {
        JSONArray types = new JSONArray();
        if (mediaTypes != null) {
            for (NVCameraChannelInfo.NVMediaChannelMediaType t : mediaTypes) {
                types.put(t.ordinal());
            }
        }
        // A null start or end is sent as 0. For example, start 5000 and end null make the last two
        // entries of P 5000 and 0, after the task ordinal and the array of media ordinals.
        P = new JSONArray().put(taskType.ordinal()).put(types)
                .put(start == null ? 0L : start).put(end == null ? 0L : end);
        return super.writeToJSON();
    }
}

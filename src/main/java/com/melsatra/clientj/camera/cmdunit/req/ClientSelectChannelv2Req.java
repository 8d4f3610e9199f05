/*
 * Sends the same Q as ClientSelectChannelReq, but each media type carries a level. writeToJSON
 * turns the map into a JSON object keyed by enum name, where the other request sends a list of
 * ordinals, and then the base class adds Q.
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.BasicCMDUnitReq;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * P: [task type ordinal, {media type name: level}, start second, end second]. An empty map asks
 * for every media type at level 0; an end of 0 means no end.
 */
public class ClientSelectChannelv2Req extends BasicCMDUnitReq {
    public NVCameraChannelInfo.NVMediaChannelTaskType taskType;
    /**
     * A null or empty map sends an empty object; a null level in an entry is sent as 0.
     */
    public Map<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> mediaCond;
    public Long start;
    public Long end;

    public ClientSelectChannelv2Req(NVCameraChannelInfo.NVMediaChannelTaskType taskType,
            Map<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> mediaCond, Long start, Long end) {
        super();
        this.Q = CmdUnitConstants.NETVIEW_CT2CA_CLIENT_SELECT_CHANNEL_TO_CAMERA;
        this.taskType = taskType;
        this.mediaCond = mediaCond;
        this.start = start;
        this.end = end;
    }

    @Override
    public JSONObject writeToJSON() {
        JSONObject cond = new JSONObject();
        try {
            if (mediaCond != null) {
                // Keys are enum names, not ordinals, so renaming a media type constant changes the
                // key the camera sees.
                for (Map.Entry<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> e : mediaCond.entrySet()) {
                    cond.put(e.getKey().name(), e.getValue() == null ? 0 : e.getValue().intValue());
                }
            }
        } catch (JSONException e) {
            // Wrapped as unchecked so writeToJSON keeps the base class signature.
            throw new IllegalStateException(e);
        }
        // For example, {VIDEO: 2} with start 5000 and end null gives P [task ordinal, {"VIDEO":
        // 2}, 5000, 0].
        P = new JSONArray().put(taskType.ordinal()).put(cond)
                .put(start == null ? 0L : start).put(end == null ? 0L : end);
        return super.writeToJSON();
    }
}

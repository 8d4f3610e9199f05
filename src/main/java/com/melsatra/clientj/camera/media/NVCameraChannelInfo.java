package com.melsatra.clientj.camera.media;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One media channel of a camera, as listed by the camera: [channelID, [media type ordinals],
 * levelCount]. A video level picks the picture size, 0 the largest; there are levelCount levels.
 */
public class NVCameraChannelInfo {
    public enum NVMediaChannelTaskType {
        UNKNOWN, LIVE, REPLAY, DOWNLOAD
    }

    public enum NVMediaChannelMediaType {
        VIDEO, AUDIO
    }

    public int channelID;
    public List<NVMediaChannelMediaType> mediaTypes = new ArrayList<NVMediaChannelMediaType>();
    public int levelCount;

    public static NVCameraChannelInfo readFromJSON(JSONArray json) throws JSONException {
        NVCameraChannelInfo info = new NVCameraChannelInfo();
        info.channelID = json.getInt(0);
        JSONArray types = json.getJSONArray(1);
        for (int i = 0; i < types.length(); i++) {
            info.mediaTypes.add(NVMediaChannelMediaType.values()[types.getInt(i)]);
        }
        info.levelCount = json.getInt(2);
        return info;
    }
}

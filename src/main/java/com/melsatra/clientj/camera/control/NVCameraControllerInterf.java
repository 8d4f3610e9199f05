/*
 * Sets out what a camera connection offers: opening config and media links, reading and switching
 * channels, sending media frames, reading and writing plugin info, setting audio direction, stream
 * counters and closing. Most calls return a boolean result instead of throwing.
 */
package com.melsatra.clientj.camera.control;

import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVCameraMediaFrame;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;

import java.util.List;
import java.util.Map;

public interface NVCameraControllerInterf {
    
    public boolean connectConfig();
    /**
     * mediaSet maps each media type to an integer for that type; startTime and endTime are boxed,
     * so callers may pass null.
     */
    public boolean connectMedia(int channelID, Map<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> mediaSet, Long startTime, Long endTime);
    public NVCameraConnectionType getCurrnetConnectionType();
    
    public boolean readChannels();
    public List<NVCameraChannelInfo> getCurrentChannelInfos();
    public boolean changeChannel(Map<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> mediaSet, Long startTime, Long endTime);
    
    public boolean writeMediaFrame(NVCameraMediaFrame dataOut);
    
    public boolean readPlugins(List<Integer> channelId, List<NVCameraPluginInfo.NVCameraPluginType> pluginTypes);
    public boolean writePluginInfo(NVCameraPluginInfo pluginInfo);
    
    public void setAudioDirection(NVCameraAudioDirection direction);

    public void closeConnection();
    /**
     * Besides the interval and result format, three flags pick which legs are counted: camera
     * sender, camera receiver and client receiver.
     */
    public void setCounter(int interval, NVStreamCounterInterf.NVStreamCounterResultFormat format,
            boolean isForCameraSender,
            boolean isForCameraReceiver,
            boolean isForClientReceiver);
}

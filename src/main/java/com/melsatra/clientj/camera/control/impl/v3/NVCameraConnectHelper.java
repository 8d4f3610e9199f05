/*
 * Static factories that build the request units the controller packs into command packets; each
 * returns a new request object and sends nothing. Most pass their arguments straight to the
 * request constructor. The login unit first splits the device address into host and port, and the
 * set-plugins unit first converts each plugin info to JSON.
 */
package com.melsatra.clientj.camera.control.impl.v3;

import com.belvenix.net.NetviewAddrPair;
import com.melsatra.clientj.camera.cmdunit.req.ClientBroadcastDeviceDiscoveryReq;
import com.melsatra.clientj.camera.cmdunit.req.ClientListChannelInfoReq;
import com.melsatra.clientj.camera.cmdunit.req.ClientListPluginInfoReq;
import com.melsatra.clientj.camera.cmdunit.req.ClientLoginToCameraReq;
import com.melsatra.clientj.camera.cmdunit.req.ClientSelectChannelReq;
import com.melsatra.clientj.camera.cmdunit.req.ClientSelectChannelv2Req;
import com.melsatra.clientj.camera.cmdunit.req.ClientSetPluginInfoReq;
import com.melsatra.clientj.camera.cmdunit.req.ClientUpdateAudioDirectionReq;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class NVCameraConnectHelper {
    /**
     * deviceNode.address is parsed into a host and port, which travel in the unit with the device
     * key and the given token; the controller passes the user name as that token.
     */
    static public ClientLoginToCameraReq makeLoginUnit(NVDeviceNode deviceNode, String jwtToken) {
        NetviewAddrPair serverAddr = NetviewAddrPair.getInstance(deviceNode.address);
        
        return new ClientLoginToCameraReq(deviceNode.key, jwtToken, serverAddr.addr, serverAddr.port);
    }
    
    static public ClientListChannelInfoReq makeListChannelsUnit() {
        return new ClientListChannelInfoReq();
    }
    
    /**
     * Takes a list of media types, whereas the v2 form below takes a map from media type to an
     * integer per type; the controller uses the v2 form for every connect and channel change.
     */
    static public ClientSelectChannelReq makeSelectChannelUnit(
            NVCameraChannelInfo.NVMediaChannelTaskType type,
            List<NVCameraChannelInfo.NVMediaChannelMediaType> mediaTypes,
            Long timeIn1970InSecond,
            Long endInSecond) {
        return new ClientSelectChannelReq(type, mediaTypes, timeIn1970InSecond, endInSecond);
    }
    
    static public ClientSelectChannelv2Req makeSelectChannelv2Unit(
            NVCameraChannelInfo.NVMediaChannelTaskType taskType,
            Map<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> mediaCondMap,
            Long startInSecond1970,
            Long endInSecond1970) {
        return new ClientSelectChannelv2Req(taskType, mediaCondMap, startInSecond1970, endInSecond1970);
    }
    
    /**
     * Nulls are passed through unchanged; the controller calls this with null, null when
     * connecting for live view and nothing more.
     */
    static public ClientListPluginInfoReq makeListPluginsUnit(List<Integer> indexes, List<NVCameraPluginInfo.NVCameraPluginType> types) {
        return new ClientListPluginInfoReq(indexes, types);
    }
    
    static public ClientUpdateAudioDirectionReq makeUpdateAudioDirection(NVCameraAudioDirection audioDirection) {
        return new ClientUpdateAudioDirectionReq(audioDirection);
    }
    
    /**
     * A null list yields an empty JSON list, and each info is serialised with writeToJSON in list
     * order, one JSONArray per plugin.
     */
    static public ClientSetPluginInfoReq makeSetPluginsUnit(List<NVCameraPluginInfo> infoList) {
        List<JSONArray> pluginList = new ArrayList<JSONArray>();
        if(infoList != null) {
            for(NVCameraPluginInfo info : infoList) {
                pluginList.add(info.writeToJSON());
            }
        }
        return new ClientSetPluginInfoReq(pluginList);
    }
    
    static public ClientBroadcastDeviceDiscoveryReq makeBroadcastDiscovery(List<String> macs) {
        return new ClientBroadcastDeviceDiscoveryReq(macs);
    }
}

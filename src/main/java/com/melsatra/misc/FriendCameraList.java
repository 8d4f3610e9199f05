/*
 * Holds the cameras returned by the REST client's shared-device query in two forms: the raw
 * NVDeviceNode list and a matching list of string-keyed maps for list display. refreshCameraList
 * replaces the node list and rebuilds the maps in the same order, so index i in both lists is the
 * same camera. removeCamera keeps that match by removing the same index from both lists. The
 * index-based accessors need a successful refresh first, because the node list is null until then.
 */
package com.melsatra.misc;

import android.content.Context;

import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDevicesResponse;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendCameraList {
    private Context window = null;
    private ArrayList<HashMap<String, Object>> cameraArrayList = null;
    private List<NVDeviceNode> cameraNodeList = null;
    
    public FriendCameraList(Context context) {
        window = context;
        cameraArrayList = new ArrayList<HashMap<String, Object>>();
    }
    
    /**
     * Returns the first node whose deviceName matches ignoring case, or null when nothing has been
     * fetched yet or no name matches.
     */
    public NVDeviceNode getCameraNode(String dname) {
        if(cameraNodeList != null) {
            for(int i = 0; i < cameraNodeList.size(); i++) {
                if(cameraNodeList.get(i).deviceName.equalsIgnoreCase(dname)) {
                    return cameraNodeList.get(i);
                }
            }
        }
        return null;
    }
    
    /**
     * Both lists must already be aligned; removing one index from each keeps them that way.
     */
    public void removeCamera(int index) {
        cameraArrayList.remove(index);
        cameraNodeList.remove(index);
    }
    
    public NVDeviceNode getCameraNode(int position) {
        return cameraNodeList.get(position);
    }
    
    /**
     * Always returns true. The row records icon, owner name, online flag as a Boolean, device
     * name, a fixed "--" info text and the camera id.
     */
    public boolean addCamera(String oname, String dname, boolean online, String id) {
        
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("icon", R.drawable.lens_icon);
        map.put("oname", oname);
        
        if(online) {
            map.put("online", true);
        }
        else {  
            map.put("online", false);
        }
        
        map.put("dname", dname);

        map.put("cinfo", "--");
        map.put("cameraid", id);
        cameraArrayList.add(map);
        return true;
    }

    /**
     * Returns false when the request throws NVAPIException, which is printed, or when no response
     * arrives; both lists then keep their previous contents.
     */
    public boolean refreshCameraList(NVUserCredential nvuc) {
        NVRestAPIGetDevicesResponse resp = null;
        try {
            NVRestAPIGetDevicesRequest request = new NVRestAPIGetDevicesRequest(NVRestAPIGetDevicesRequest.NVGetDevicesCallType.shared, NVRestAPIGetDevicesRequest.NVGetDevicesCallVersion.v1);
            resp = NVRestFactory.getRestClient().getDevices(request);
        } catch (NVAPIException e) {
            e.printStackTrace();
        }
        if(resp != null) {
            cameraNodeList = resp.devices;
            // Empties the existing list object rather than making a new one, so anyone holding the
            // reference from getCameraList sees the new rows.
            while(cameraArrayList.size() > 0) {
                cameraArrayList.remove(0);
            }
            
            for(int i = 0; i < cameraNodeList.size(); i++) {
                NVDeviceNode node = cameraNodeList.get(i);
                // Needs a non-null serialNumber on each node, since it is converted with toString
                // for the cameraid entry.
                addCamera(node.ownerName, node.deviceName, node.online, node.serialNumber.toString());
            }
            return true;
        } else {
            return false;
        }
    }
    
    public ArrayList<HashMap<String, Object>> getCameraList() {
        return cameraArrayList;
    }
}

/*
 * Holds the cameras returned by the REST client's owned-device query as the raw NVDeviceNode list
 * and a list of string-keyed maps for display. refreshCameraList replaces the node list and
 * empties the map list but adds no rows. Rows come only from addCamera, so the two lists stay
 * index-aligned only if rows are added in node order. removeCamera depends on that alignment.
 */
package com.melsatra.misc;

import android.content.Context;
import android.text.TextUtils;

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

public class MycamList {

    private Context window = null;
    private ArrayList<HashMap<String, Object>> cameraArrayList = null;
    private List<NVDeviceNode> cameraNodeList = null;
    private final String TAG = "Mycamlist";
    
    public MycamList(Context context) {
        window = context;
        cameraArrayList = new ArrayList<HashMap<String, Object>>();
    }
    
    /**
     * Returns the first node whose deviceName matches ignoring case; returns null before any
     * refresh or when no name matches.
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
     * Removes the same index from both lists, so the row at index i must describe node i.
     */
    public void removeCamera(int index) {
        cameraArrayList.remove(index);
        cameraNodeList.remove(index);
    }
    
    public NVDeviceNode getCameraNode(int position) {
        // Returns null before the first successful refresh; after that, an out-of-range position
        // throws.
        return cameraNodeList == null ? null : cameraNodeList.get(position);
    }
    
    /**
     * Always returns true. Compared with the shared-camera rows, each row also carries a "delete"
     * label and the unread count.
     */
    public boolean addCamera(String oname, String dname, boolean online, String id, int unread, String storage) {
        
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("icon", R.drawable.lens_icon);
        map.put("oname", oname);
        
        if(online) {
            map.put("online", true);
        }
        else {  
            map.put("online", false);
        }
        
        if(!TextUtils.isEmpty(storage)) {
        }
        
        map.put("dname", dname);
        map.put("cinfo", "--");
        map.put("delete", "delete");
        map.put("cameraid", id);
        map.put("unread", unread);
        cameraArrayList.add(map);
        return true;
    }

    public boolean refreshCameraList(NVUserCredential nvuc) {
        NVRestAPIGetDevicesResponse response = null;
        try {
          NVRestAPIGetDevicesRequest request = new NVRestAPIGetDevicesRequest(NVRestAPIGetDevicesRequest.NVGetDevicesCallType.owned, NVRestAPIGetDevicesRequest.NVGetDevicesCallVersion.v1);
            response = NVRestFactory.getRestClient().getDevices(request);
        } catch (NVAPIException e) {
            e.printStackTrace();
        }
        // On failure both lists stay as they were.
        if(response == null) {
            return false;
        }
        
        // Clears in place, so the reference returned by getCameraList stays valid and is left
        // empty until rows are added again.
        while(cameraArrayList.size() > 0) {
            cameraArrayList.remove(0);
        }
        // Keeps the response's list itself, so a later removeCamera changes that list directly.
        cameraNodeList = response.devices;
        System.out.println("setOwnCameras");
                
        return true;
    }
    
    public ArrayList<HashMap<String, Object>> getCameraList() {
        return cameraArrayList;
    }
    
}

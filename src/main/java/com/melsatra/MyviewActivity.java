/*
 * Shows a second device list, loaded through FriendCameraList with the stored user credential, in
 * a pull-to-refresh list, and opens a device screen when a row is tapped. Each refresh runs in an
 * AsyncTask. On success, its result is copied into the cameras list that FriendCameraAdapter was
 * built with. Every onResume reloads the list, and onStop cancels a running load. Taps and long
 * presses map list positions to cameraList entries with an offset of one.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.melsatra.adapter.FriendCameraAdapter;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.manager.ProfileManager;
import com.melsatra.misc.FriendCameraList;
import com.melsatra.misc.RemoveFriendCameraDialog;
import com.melsatra.widget.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MyviewActivity extends Activity {

    @SuppressWarnings("unused")
    private final String TAG = "MyviewActivity";
    
    private MyviewActivity mainActivity = null;
    /**
     * Holds the loaded nodes and row data. The click handlers index into it directly, while the
     * adapter shows the copy kept in cameras.
     */
    private FriendCameraList cameraList = null;
    
    public PullToRefreshListView myviewListView = null;
    
    private AsyncTask<Void, Void, Boolean> refreshShareCameraListTask;
    
    private FriendCameraAdapter adapter;
    
    /**
     * Passed to the adapter once, so each refresh changes its contents in place instead of
     * replacing the list.
     */
    private ArrayList<HashMap<String, Object>> cameras = new ArrayList<HashMap<String, Object>>();
    
    private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myview_main_layout);
        // Both navigation buttons are hidden because this screen has no bar actions.
        findViewById(R.id.navbar_back_button_tv).setVisibility(View.INVISIBLE);
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        initCameraList();
    }

    public void initCameraList() {
        
        try {
            cameraList = new FriendCameraList(mainActivity);
    
            myviewListView = (PullToRefreshListView) findViewById(R.id.myview_listview_id);
            myviewListView.setDividerHeight(0);
    
            myviewListView.setOnRefreshListener(listener);
    
            // Each row map's keys bind to the view IDs at the same index. For example, icon binds
            // to the camera view, and online, dname, oname and cinfo each bind to their own view.
            adapter = new FriendCameraAdapter(mainActivity, cameras, R.layout.myview_item_layout, new String[] { "icon",
                    "online", "dname", "oname", "cinfo" }, new int[] { R.id.myview_item_camera_id,
                    R.id.myview_item_online_id, R.id.myview_item_dname_id, R.id.myview_item_oname_id,
                    R.id.myview_item_cinfo_id });
            
            myviewListView.setAdapter(adapter);
            
            myviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is skipped and row n uses node n - 1. Unlike the owned list, a
                    // tap here sets invokeFromMycameraList to false and never opens the
                    // phone-camera screen.
                    if (0 != position) {
                        NVDeviceNode node = cameraList.getCameraNode(position - 1);
                        if ( null != node ) {
                            ProfileManager.getInstance().setCurrentDeviceNode(node);
                            MySmartDeviceSettingActivity.invokeFromMycameraList = false;
                            // Uses the same first-match prefix routing as the owned list for 2003,
                            // 2000, 2001 and 2002.
                            if (node.serialNumber.startsWith("2003")) {
                                Intent it = new Intent(mainActivity, PIRActivity.class);
                                mainActivity.startActivity(it);
                            }
                            else if (node.serialNumber.startsWith("2000")) {
                                Intent it = new Intent(mainActivity, SmartSwitchActivity.class);
                                mainActivity.startActivity(it);
                            }
                            else if (node.serialNumber.startsWith("2001")) {
                                Intent it = new Intent(mainActivity, WeatherStationActivity.class);
                                mainActivity.startActivity(it);
                            }
                            else if (node.serialNumber.startsWith("2002")) {
                                Intent it = new Intent(mainActivity, AirQualityActivity.class);
                                mainActivity.startActivity(it);
                            }
                            else {
                                Intent it = new Intent(mainActivity, OwnCameraActivity.class);
                                // Unlike the owned list, this screen opens the camera in share
                                // mode. There is also no 0300 branch here.
                                it.putExtra(OwnCameraActivity.KEY_FOR_CAMERA_MODE, OwnCameraActivity.CAMERA_MODE_SHARE);
                                mainActivity.startActivity(it);
                                Log.d("DEBUG"," On click  " + position + " " + id + " "
                                        + parent.toString() + " " + view.toString());
                            }
                        }
                    }
                }
                
            });
            
            myviewListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Starts as true, so the press counts as handled even when the node is null.
                    // Only position 0 returns false. Unlike the owned list, any node that is found
                    // can be removed.
                    boolean rt = true;
                    if ( 0 != position ) {
                        NVDeviceNode node = cameraList.getCameraNode(position - 1);
                        if ( null != node ) {
                            new RemoveFriendCameraDialog(mainActivity).setDialog(adapter, position - 1, cameraList).show();
                            Log.d("DEBUG"," On long click  " + position + " " + id + " "
                                    + parent.toString() + " " + view.toString());
                        }
                    } else {
                        rt = false;
                    }
                    return rt;
                }
                
            });
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Kept in a field so initCameraList can attach it. Every pull starts a new load.
     */
    private PullToRefreshListView.OnRefreshListener listener = new PullToRefreshListView.OnRefreshListener() {

        @Override
        public void onRefresh() {
            startRefreshShareCameraListTask();
        }
    };

    public void  startRefreshShareCameraListTask() {

        // A running load is cancelled, so its onPostExecute will not run, and a new task then
        // takes its place.
        if ( null != refreshShareCameraListTask ) {
            try {
                refreshShareCameraListTask.cancel(true);
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        
        refreshShareCameraListTask = new AsyncTask<Void, Void, Boolean>() {

            NVUserCredential nvuc = null;

            @Override
            protected void onPreExecute() {
                // The credential is read on the UI thread before the background step and kept in
                // the task for it.
                nvuc = NVRestFactory.getKeyManager().loadUserCredential();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Any exception counts as failure, so the task returns false instead of failing.
                boolean rt = false;
                try {
                    rt = cameraList.refreshCameraList(nvuc);
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
                return rt;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // The indicator closes with the current time whether or not the load succeeded.
                myviewListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update)
                        + formatter.format(new Date()));
                // Only a successful load replaces the rows. On failure the previous rows stay on
                // screen, and the adapter is notified either way.
                if (result) {
                    cameras.clear();
                    cameras.addAll(cameraList.getCameraList());
                }
                adapter.notifyDataSetChanged();
                super.onPostExecute(result);
            }
        };
        refreshShareCameraListTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        // Request 5 with RESULT_OK starts GCM. Every result is still passed on to the base class.
        case 5:
            if (RESULT_OK == resultCode) {
                GCMIntentService.startGCM(mainActivity);
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    protected void onStart() {
        Log.d("MyLOG", "onStart " + this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d("MyLOG", "onResume " + this);
        // Reloads on every resume, including the first one right after onCreate.
        myviewListView.clickRefresh();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("MyLOG", "onPause " + this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("MyLOG", "onStop " + this);
        
        // Cancelling here means a load that ends while the activity is stopped will not touch the
        // list. The next onResume starts a new load.
        if (null != refreshShareCameraListTask) {
            refreshShareCameraListTask.cancel(true);
            refreshShareCameraListTask = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("MyLOG", "onDestroy " + this);

        super.onDestroy();
    }
}

/*
 * Shows the user's devices in a pull-to-refresh list and opens a device screen when a row is
 * tapped. Each refresh clears nodeManager and then fills it from two sources at once: a background
 * REST request for owned devices, and a local camera search whose onDeviceFound callbacks feed the
 * same manager. Both paths merge nodes through addAndMergeDeviceNode on the UI thread and then
 * notify the shared MycamAdapter. onPause stops both sources and sets the static needRefresh flag,
 * so onResume reloads a list whose load was cut short.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatra.adapter.MycamAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.archos.R;
import com.melsatra.clientj.camera.NVCameraControlFactory;
import com.melsatra.clientj.camera.control.NVCameraFinderCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraFinderInterf;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.manager.ProfileManager;
import com.melsatra.misc.RemoveOwnCameraDialog;
import com.melsatra.misc.WarningDialog;
import com.melsatra.widget.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MycamActivity extends Activity implements NVCameraFinderCallbackInterf{

   
    private final static String TAG = "MycamActivity";

    /**
     * Holds this activity so the anonymous listeners and tasks below can use it as a Context.
     */
    private MycamActivity mainActivity = null;

    /**
     * Public and static, so any class can ask for a reload. onResume reads it, clears it and
     * refreshes the list, and onPause sets it when a load is still running.
     */
    public static boolean needRefresh = false;
    
    public PullToRefreshListView mycamListView = null;

    /**
     * The running owned-device request. stopGetCameraList cancels it and sets it to null, so at
     * most one request is tracked at a time.
     */
    private AsyncTask<Void, Void, List<NVDeviceNode>> refreshCameraListTask;

    /**
     * Formats the refresh time shown with the list as two-digit month-day hour:minute.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
    
    /**
     * The local search started by each refresh and stopped by stopGetCameraList. Its results
     * arrive through the callback methods at the end of this class.
     */
    private NVCameraFinderInterf cameraFinder;
    
    private MycamAdapter adapter;
    
    /**
     * Written once after layout as one sixth of the list parent's height. It is static so other
     * classes can read it.
     */
    public static int listItemHeight;
    
    /**
     * The single store of shown nodes. The adapter reads from it and the click handlers index into
     * it, so all writes go through the clear and add methods below.
     */
    private NVDeviceNodeManager nodeManager = new NVDeviceNodeManager();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mycam_main_layout);
        // setEvents also builds the list, so it must run after setContentView.
        setEvents();
        measureListViewHeight();
    }
    
    private void measureListViewHeight() {
        // getHeight returns 0 until layout has run, so the measurement waits until the main looper
        // goes idle after onCreate. Returning false removes the handler, so it runs only once. For
        // example, a parent 660 pixels high gives listItemHeight 110.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler(){
            @Override
            public boolean queueIdle() {
                listItemHeight = findViewById(R.id.mycam_listview_parent_fl).getHeight() / 6;
                Log.i(TAG, "listView height: " + listItemHeight);
                return false;
            }
        });
    }


    public void setEvents() {

        TextView nextTextView = (TextView) findViewById(R.id.navbar_next_button_tv);

        TextView backTextView = (TextView) findViewById(R.id.navbar_back_button_tv);

        // The back button is hidden. INVISIBLE still keeps its space in the bar.
        backTextView.setVisibility(View.INVISIBLE);

        nextTextView.setText(R.string.navbar_button_add_str);

        nextTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(mainActivity, AddCameraStep1Activity.class);
                mainActivity.startActivity(it);
            }

        });

        initMycamList();
    }

    public void initMycamList() {

        try {
            mycamListView = (PullToRefreshListView) findViewById(R.id.mycam_listview_id);
            mycamListView.setDividerHeight(0);
    
            adapter = new MycamAdapter(mainActivity, nodeManager);
    
            mycamListView.setAdapter(adapter);
    
            // Each pull stores the current Wi-Fi state in the adapter, then reloads from both
            // sources.
            mycamListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    WifiManager  wfm = (WifiManager) MycamActivity.this.getSystemService(WIFI_SERVICE);
                    adapter.isWifiEnabled = wfm.isWifiEnabled();
                    startRefreshCameraListTask();
                }
            });

            mycamListView.clickRefresh();
            
            mycamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is skipped and the other rows are shifted by one, so row 1 maps
                    // to node 0. If the lookup fails, node stays null and the tap does nothing.
                    if (0 != position) {
                        NVDeviceNode node = null;
                        try {
                            node = nodeManager.get(position - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if ( null != node ) {
                            ProfileManager.getInstance().setCurrentDeviceNode(node);
                            // Phone cameras open the live view directly. Any other device first
                            // sets three static flags on other activities and is then routed by
                            // its serial-number prefix.
                            if(NVBusinessUtilA.isPhoneCamera(node.deviceID.toString())) {
                                Intent it = new Intent(mainActivity, PhoneCamLiveActivity.class);
                                mainActivity.startActivity(it);
                            } else {
                                OwnCameraActivity.THEnabled = true;
                                OwnCameraActivity.VoIPEnabled = true;
                                MySmartDeviceSettingActivity.invokeFromMycameraList = true;
                                // The first matching prefix wins. A serial number with none of the
                                // five prefixes opens OwnCameraActivity.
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
                                else if (node.serialNumber.startsWith("0300")) {
                                    Intent it = new Intent(mainActivity, MySocketActivity.class);
                                    mainActivity.startActivity(it);
                                }
                                else {
                                    Intent it = new Intent(mainActivity, OwnCameraActivity.class);
                                    mainActivity.startActivity(it);
                                }
                            }
                        }
                    }
                }
                
            });
            
            mycamListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Returns true when a removal dialog opens or the node is null. Position 0 and
                    // the local-delete error return false, so the list may still handle the press.
                    boolean rt = false;
                    if ( 0 != position ) {
                        NVDeviceNode node = null;
                        try {
                            node = nodeManager.get(position - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if ( null != node ) {
                            // Only nodes with a non-blank server address can be removed. Other
                            // nodes show an error instead.
                            if(null != node.serverAddr && !node.serverAddr.trim().equals("")) {
                                new RemoveOwnCameraDialog(mainActivity).setDialog(adapter, position - 1, nodeManager).show();
                                Log.d("DEBUG"," On long click  " + position + " " + id + " "
                                        + parent.toString() + " " + view.toString());
                                rt = true;
                            } else {
                                NVBusinessUtilA.getErrorAlertDialogWithMessage(getResources().getString(R.string.err_local_camera_delete), mainActivity).show();
                            }
                        } else {
                            rt = true;
                        }
    
                    }
                    return rt;
                }
                
            });
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the previous request and search and empties the list before starting new ones, so
     * results from an earlier refresh are not merged into this one.
     */
    public void  startRefreshCameraListTask() {
        stopGetCameraList();
        clearDeviceNodes();
        refreshCameraListTask = new AsyncTask<Void, Void, List<NVDeviceNode>>() {
            // Set only when the request fails with an NVAPIException. It stays null for any other
            // exception.
            NVAPIException nVAPIException;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<NVDeviceNode> doInBackground(Void... params) {
                try {
                    // Asks the server for owned devices using the v1 call. Any exception makes
                    // this method return null, which onPostExecute treats as failure.
                    return NVRestFactory.getRestClient()
                            .getDevices(
                                    new NVRestAPIGetDevicesRequest(NVRestAPIGetDevicesRequest.NVGetDevicesCallType.owned,
                                    NVRestAPIGetDevicesRequest.NVGetDevicesCallVersion.v1)).devices;
                } catch (NVAPIException e) {
                    e.printStackTrace();
                    nVAPIException = e;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<NVDeviceNode> result) {
                // AsyncTask skips onPostExecute after cancel(true), so a stopped request adds
                // nothing to the list.
                if (result != null) {
                    for(NVDeviceNode n : result) {
                        // Device IDs starting with 2000, 2001, 2002 or 2003 are marked online
                        // before merging, whatever the server sent.
                        if(n.deviceID.toString().startsWith("2000") ||
                           n.deviceID.toString().startsWith("2001") ||
                           n.deviceID.toString().startsWith("2002") ||
                           n.deviceID.toString().startsWith("2003")) {
                            n.online = true;
                        }
                    }
                    addDeviceNodes(result);
                } else {
                    // On failure the list keeps whatever the local search has added so far. The
                    // dialog gets a null exception when the failure was not an NVAPIException.
                    new WarningDialog(mainActivity, nVAPIException).show();
                }
                // The refresh indicator closes in both cases, labelled with the current time.
                mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update)
                        + formatter.format(new Date()));
                super.onPostExecute(result);
            }
        };
        refreshCameraListTask.execute();
        
        // The search runs alongside the request. Its nodes arrive through onDeviceFound and merge
        // into the same manager.
        cameraFinder = NVCameraControlFactory.getCameraFinder(this);
        cameraFinder.startSearch(10, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e(TAG,"requestCode:" + requestCode + "resultCode:" + resultCode);
        // For request 2 with type 1, a true status shows a short success toast. Otherwise it shows
        // the returned error message, or a default Wi-Fi setup error when none was sent. Request 5
        // with RESULT_OK starts GCM. Other codes and results are ignored.
        switch (requestCode) {
        case 2:
            if (Activity.RESULT_OK == resultCode) {
                int type = intent.getIntExtra("type", 0);
                if (1 == type) {
                    boolean status = intent.getBooleanExtra("status", false);
                    String emsg = intent.getStringExtra("errorMsg");
                    if (status)
                        Toast.makeText(mainActivity, this.getResources().getString(R.string.succ_str),
                                Toast.LENGTH_SHORT).show();
                    else if (null != emsg) {
                        NVBusinessUtilA.getErrorAlertDialogWithMessage(emsg, mainActivity).show();
                    }
                    else {
                        NVBusinessUtilA.getErrorAlertDialogWithMessage(this.getResources().getString(R.string.setting_config_wifi_err), mainActivity).show();
                    }
                }
            }
            break;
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
        // The flag is cleared before the refresh, so one request leads to one reload.
        if ( needRefresh ) {
            needRefresh = false;
            mycamListView.clickRefresh();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the request and the local search so no results are added while the activity is
        // paused. A load stopped before it ended runs again at the next onResume.
        if (null != refreshCameraListTask && refreshCameraListTask.getStatus() != AsyncTask.Status.FINISHED) {
            needRefresh = true;
        }
        stopGetCameraList(); 
        Log.d("MyLOG", "onPause " + this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("MyLOG", "onStop " + this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("MyLOG", "onDestroy " + this);
        Log.i(TAG, "onDestroy");

        super.onDestroy();
    }
    
    /**
     * Each source has its own try block, so an error stopping the request does not keep the search
     * from being stopped. A field is set to null only when its stop call succeeds.
     */
    protected void stopGetCameraList() {
        if ( null != refreshCameraListTask ) {
            try {
                refreshCameraListTask.cancel(true);
                refreshCameraListTask = null;
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        
        if(null != cameraFinder) {
            try {
                cameraFinder.stop();
                cameraFinder = null;
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Empties the manager and notifies the adapter while holding the same lock that the add
     * methods take.
     */
    protected void clearDeviceNodes() {
        synchronized(nodeManager) {
            nodeManager.clear();
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * The lock is held only while the runnable is posted. The merge and the notify run on the UI
     * thread, where the adapter reads nodeManager. runOnUiThread runs the runnable at once if the
     * caller is already on that thread.
     */
    protected void addDeviceNode(final NVDeviceNode node) {
        synchronized(nodeManager) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doAddDeviceNode(node);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    /**
     * Merges the whole list in one runnable and notifies the adapter once at the end, not after
     * each node.
     */
    protected void addDeviceNodes(final List<NVDeviceNode> nodes) {
        synchronized(nodeManager) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(NVDeviceNode n : nodes) {
                        doAddDeviceNode(n);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    /**
     * Returns the manager's merge result. Both add paths ignore it.
     */
    private boolean doAddDeviceNode(NVDeviceNode node) {
        return nodeManager.addAndMergeDeviceNode(node);
    }

    /**
     * The search start, search end and config callbacks take no action here. Only found devices
     * are used.
     */
    @Override
    public void onSearchStart() {

    }
    
    @Override
    public void onDeviceFound(NVDeviceNode node) {
        addDeviceNode(node);
    }

    @Override
    public void onSearchEnd() {

    }

    @Override
    public void onConfigSucc(String deviceId, String configData) {

    }

}

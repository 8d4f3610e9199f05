/*
 * Builds the confirmation dialog for removing one of the user's own cameras, which is tracked by
 * an NVDeviceNodeManager. setDialog must be called before showing; it looks up the node at the
 * given position and sets the message to the remove text followed by the device name. Delete runs
 * an AsyncTask that shows a progress dialog and sends the remove-device request by deviceID in the
 * background. Only on success does it remove the node from the manager. On the UI thread it then
 * shows a WarningDialog on failure, notifies the adapter, refreshes the hosting activity's list
 * view and dismisses the progress dialog.
 */
package com.melsatra.misc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.melsatra.MycamActivity;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIRemoveDeviceRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVDeviceNodeManager;

public class RemoveOwnCameraDialog extends AlertDialog.Builder {

    private static final String TAG = "RemoveOwnCameraDialog";
    private Context parentContext = null;
    private RemoveOwnCameraDialog selfDialog = null;
    private BaseAdapter baseAdapter = null;
    private NVDeviceNode cameraNode;
    private NVDeviceNodeManager nodeManager;
    private int position;

    @SuppressWarnings("deprecation")
    public RemoveOwnCameraDialog(Context context) {
        super(context);
        parentContext = context;
        selfDialog = this;
        setEvents();
    }
    
    /**
     * pos must be a valid index in the manager: get returns null out of range, and the next line
     * would then fail reading deviceName.
     */
    public RemoveOwnCameraDialog setDialog(BaseAdapter adapter, final int pos, NVDeviceNodeManager manager) {
        baseAdapter = adapter;
        nodeManager = manager;
        position = pos;
        cameraNode = nodeManager.get(position);
        // The message is the remove-camera text joined directly to the device name.
        setMessage(parentContext.getString(R.string.remove_camera_str) + cameraNode.deviceName);
        return selfDialog;
    }

    public void setEvents() {
        setPositiveButton(R.string.delete_str, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    new AsyncTask<Void, Void, Void>() {
                        // Null after doInBackground means success; otherwise it holds the error
                        // for onPostExecute.
                        NVAPIException nVAPIException;
                        ProgressDialog pd = null;
                        protected void onPreExecute() {
                            pd = new ProgressDialog(parentContext);
                            pd.setMessage(parentContext.getString(R.string.pd_message_loading_str));
                            pd.setCancelable(false);
                            pd.setCanceledOnTouchOutside(false);
                            pd.show();
                            super.onPreExecute();
                        }
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                NVRestAPIRemoveDeviceRequest removeDeviceRequest = new NVRestAPIRemoveDeviceRequest(cameraNode.deviceID);
                                NVRestFactory.getRestClient().removeDevice(removeDeviceRequest);
                                // Removes by the index captured in setDialog, so the manager's
                                // order must not change before this runs; remove also drops the
                                // serial entry. This runs off the UI thread.
                                nodeManager.remove(position);
                            } catch (NVAPIException e) {
                                e.printStackTrace();
                                nVAPIException = e;
                            }
                            return null;
                        }
                        
                        @Override
                        protected void onPostExecute(Void result) {
                            // The warning is shown before the progress dialog is dismissed, unlike
                            // the shared-camera dialog.
                            if(nVAPIException != null) {
                                new WarningDialog((MycamActivity)parentContext,nVAPIException).show();
                            }
                            // Notifies on both outcomes; no adapter row is removed here directly.
                            baseAdapter.notifyDataSetChanged();
                            ((MycamActivity) parentContext).mycamListView.clickRefresh();
                            pd.dismiss();
                            super.onPostExecute(result);
                        }
                        
                    }.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
    }

}

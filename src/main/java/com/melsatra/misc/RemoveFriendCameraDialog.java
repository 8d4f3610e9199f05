/*
 * Builds the confirmation dialog for removing a shared camera. The caller constructs it and calls
 * setDialog with the adapter, row position and FriendCameraList before showing it; setDialog looks
 * up the node and shows its name as the message. Delete runs an AsyncTask that shows a progress
 * dialog and sends the remove-device request by deviceID on a background thread. Only on success
 * does it drop the camera from the list. Back on the UI thread it removes the adapter row on
 * success, notifies the adapter, refreshes the hosting activity's list view, dismisses the
 * progress dialog and shows a WarningDialog on failure.
 */
package com.melsatra.misc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.melsatra.MyviewActivity;
import com.melsatra.adapter.FriendCameraAdapter;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIRemoveDeviceRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

public class RemoveFriendCameraDialog extends AlertDialog.Builder {

    private Context parentContext = null;
    /**
     * Holds this builder so setDialog can return it for chaining.
     */
    private RemoveFriendCameraDialog selfDialog = null;
    private BaseAdapter baseAdapter = null;
    private FriendCameraList cameraList = null;
    private NVDeviceNode cameraNode;
    private int position;

    /**
     * Sets the title and installs both buttons; the message is filled in later by setDialog.
     */
    @SuppressWarnings("deprecation")
    public RemoveFriendCameraDialog(Context context) {
        super(context);
        parentContext = context;
        selfDialog = this;
        setTitle(R.string.remove_camera_str);
        setEvents();
    }
    
    /**
     * Must run before the dialog is shown, because the delete handler reads the node, list and
     * position captured here. Chaining works, as in new
     * RemoveFriendCameraDialog(ctx).setDialog(adapter, 2, list).show().
     */
    public RemoveFriendCameraDialog setDialog(BaseAdapter adapter, int pos, FriendCameraList list) {
        baseAdapter = adapter;
        cameraList = list;
        position = pos;        
        cameraNode = cameraList.getCameraNode(position);
        setMessage(cameraNode.deviceName);
        return selfDialog;
    }

    public void setEvents() {
        setPositiveButton(R.string.delete_str, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    new AsyncTask<Void, Void, Void>() {
                        // Set on the background thread when the request fails and read in
                        // onPostExecute; null there means the removal succeeded.
                        NVAPIException nVAPIException;
                        ProgressDialog pd = null;
                        protected void onPreExecute() {
                            pd = new ProgressDialog(parentContext);
                            pd.setMessage(parentContext.getString(R.string.pd_message_loading_str));
                            // Not cancelable, so the user cannot dismiss the progress dialog while
                            // the request is running.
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
                                // Reached only if removeDevice did not throw, so the local list
                                // changes only after the server accepted the removal; this runs
                                // off the UI thread.
                                cameraList.removeCamera(position);
                            } catch (NVAPIException e) {
                                e.printStackTrace();
                                nVAPIException = e;
                            }
                            return null;
                        }
                        
                        // Removes the adapter row at position when the request succeeded, then
                        // refreshes the view. parentContext must be a MyviewActivity and the
                        // adapter a FriendCameraAdapter.
                        @Override
                        protected void onPostExecute(Void result) {
                            if(nVAPIException == null) {
                                ((FriendCameraAdapter)baseAdapter).mapArrayList.remove(position);
                            }
                            // Runs for both outcomes, so the view is redrawn even when nothing was
                            // removed.
                            baseAdapter.notifyDataSetChanged();
                            ((MyviewActivity) parentContext).myviewListView.clickRefresh();
                            pd.dismiss();
                            if(nVAPIException != null) {
                                // Shown after the progress dialog is gone, so the warning is not
                                // left behind it.
                                new WarningDialog((MyviewActivity)parentContext,nVAPIException).show();
                            }
                            super.onPostExecute(result);
                        }
                        
                    }.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        // Cancel does nothing beyond the builder's own dismissal of the dialog.
        setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
    }

}

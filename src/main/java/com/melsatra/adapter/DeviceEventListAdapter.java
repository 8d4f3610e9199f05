/*
 * Backs a list of one device's events. The owner feeds events through notifyDataSetChanged(List),
 * which copies them into data, and getView fills each row with a check box, the formatted time and
 * the image. A missing image starts a download on the app's pool, at most one per param at a time
 * because of the downloading set. When a download succeeds, the handler redraws the list on the
 * main thread and the next getView finds the file. The delete list holds the events toggled by
 * setCheckBoxCheck and is emptied on entering delete mode.
 */
package com.melsatra.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.app.NetViewApp;
import com.melsatra.archos.R;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A row per motion event of the device: its time and its image, read from the local file and
 * downloaded from S3 first when missing (while isRefreshImage is set). In delete mode each row
 * shows a check box; the checked events make the delete list.
 */
public class DeviceEventListAdapter extends BaseAdapter {
    private static final String TAG = "DeviceEventListAdapter";
    /**
     * Public so the owner can turn downloading off; with it false, rows without a local file show
     * no image and start nothing.
     */
    public boolean isRefreshImage = true;
    /**
     * Filled only through notifyDataSetChanged(List); getData returns this same list, so changes
     * made through it also reach the rows.
     */
    private final List<NVDeviceEvent> data = new ArrayList<NVDeviceEvent>();
    private final List<NVDeviceEvent> deleteList = new ArrayList<NVDeviceEvent>();
    private final LayoutInflater inflater;
    private final NVDeviceNode node;
    private final AmazonClientManager clientManager;
    /**
     * Bound to the main looper so the download's result, produced on a pool thread, updates
     * downloading and the list on the UI thread; downloading is thus only touched on the main
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** params of the images being downloaded */
    private final Set<String> downloading = new HashSet<String>();
    private final DateFormat timeFormat = DateFormat.getDateTimeInstance();
    private boolean deleteMode;

    public DeviceEventListAdapter(Context context, NVDeviceNode node, AmazonClientManager clientManager) {
        this.inflater = LayoutInflater.from(context);
        this.node = node;
        this.clientManager = clientManager;
    }

    /** Shows or hides the check boxes; entering delete mode starts with nothing checked. */
    public void isDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        if (deleteMode) {
            deleteList.clear();
        }
        notifyDataSetChanged();
    }

    public List<NVDeviceEvent> getData() {
        return data;
    }

    /** Checks or unchecks the event at index of the data. */
    public void setCheckBoxCheck(int index) {
        NVDeviceEvent e = data.get(index);
        // remove returns false when the event was not checked, so one call toggles it: unchecked
        // events are added and checked ones removed. Matching uses NVDeviceEvent's equals.
        if (!deleteList.remove(e)) {
            deleteList.add(e);
        }
    }

    public List<NVDeviceEvent> getDeleteList() {
        return deleteList;
    }

    public void notifyDataSetChanged(List<NVDeviceEvent> events) {
        data.clear();
        data.addAll(events);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever it last showed, so every view in it is set again below.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.movelist_item_layout, parent, false);
        NVDeviceEvent e = data.get(position);
        CheckBox cb = (CheckBox) row.findViewById(R.id.movelist_item_cb);
        cb.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        // Set from deleteList on each draw, because a recycled row still has the box state of the
        // event it showed before.
        cb.setChecked(deleteList.contains(e));
        ((TextView) row.findViewById(R.id.movelist_item_time_tv)).setText(timeFormat.format(new Date(e.time)));
        ImageView iv = (ImageView) row.findViewById(R.id.movelist_item_iv);
        File image = AmazonClientManager.getLocalImage(node.serialNumber, e.param);
        if (image.exists()) {
            iv.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        } else {
            // Clears an image a recycled row may still show from another event.
            iv.setImageDrawable(null);
            if (isRefreshImage) {
                download(e.param);
            }
        }
        return row;
    }

    private void download(final String param) {
        // add returns false while the param is already downloading, so repeated draws of the same
        // row start one download only.
        if (!downloading.add(param)) {
            return;
        }
        NetViewApp.getPool().execute(new Runnable() {
            public void run() {
                boolean done = false;
                try {
                    clientManager.downloadImage(node.serialNumber, param);
                    done = true;
                } catch (NVAPIException e) {
                    Log.e(TAG, "cannot download " + param, e);
                }
                // Copied into a final local so the posted Runnable can read it.
                final boolean show = done;
                uiHandler.post(new Runnable() {
                    public void run() {
                        // Removed even after a failure so that a later draw can try again.
                        downloading.remove(param);
                        // a failed image is tried again when the rows are drawn next
                        if (show) {
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }
}

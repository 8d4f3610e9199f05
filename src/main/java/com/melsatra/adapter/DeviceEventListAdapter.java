package com.melsatra.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A row per motion event of the device.
 */
public class DeviceEventListAdapter extends BaseAdapter {
    public boolean isRefreshImage;
    private final List<NVDeviceEvent> data = new ArrayList<NVDeviceEvent>();
    private final List<NVDeviceEvent> deleteList = new ArrayList<NVDeviceEvent>();

    public DeviceEventListAdapter(Context context, NVDeviceNode node, AmazonClientManager clientManager) {
    }

    public void isDeleteMode(boolean deleteMode) {
    }

    public List<NVDeviceEvent> getData() {
        return data;
    }

    public void setCheckBoxCheck(int index) {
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
        return convertView;
    }
}

package com.melsatra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.archos.R;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVDeviceNodeManager;

import java.io.File;

/**
 * One row per device of the node manager: the thumbnail the camera screen saved as <serial>.png
 * in the files folder (else the lens icon), name, firmware and a dot, green online, else blue for
 * a camera found on the LAN while Wi-Fi is on, else red.
 */
public class MycamAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final File filesDir;
    private final NVDeviceNodeManager nodeManager;
    public boolean isWifiEnabled = true;

    public MycamAdapter(Context context, NVDeviceNodeManager nodeManager) {
        this.inflater = LayoutInflater.from(context);
        this.filesDir = context.getFilesDir();
        this.nodeManager = nodeManager;
    }

    @Override
    public int getCount() {
        return nodeManager.size();
    }

    @Override
    public Object getItem(int position) {
        return nodeManager.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.mycam_item_layout, parent, false);
        NVDeviceNode node = nodeManager.get(position);
        ImageView camera = (ImageView) row.findViewById(R.id.mycam_item_camera_id);
        File thumb = new File(filesDir, node.serialNumber + ".png");
        Bitmap bitmap = thumb.exists() ? BitmapFactory.decodeFile(thumb.getPath()) : null;
        if (bitmap != null) {
            camera.setImageBitmap(bitmap);
        } else {
            camera.setImageResource(R.drawable.lens_icon);
        }
        ((TextView) row.findViewById(R.id.mycam_item_dname_id)).setText(node.deviceName != null ? node.deviceName : node.serialNumber);
        ((TextView) row.findViewById(R.id.mycam_item_cinfo_id)).setText(node.currentFirmware != null ? node.currentFirmware : "--");
        // as the camera screen shows it: online, else found on the LAN, else offline
        int dot;
        if (node.online != null && node.online) {
            dot = R.drawable.green_dot;
        } else if (node.isLocal && isWifiEnabled) {
            dot = R.drawable.blue_dot;
        } else {
            dot = R.drawable.red_dot;
        }
        ((ImageView) row.findViewById(R.id.mycam_item_online_id)).setImageResource(dot);
        return row;
    }
}

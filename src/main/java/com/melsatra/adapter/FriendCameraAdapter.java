package com.melsatra.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.melsatra.archos.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The shared cameras' rows. mapArrayList is the list the rows are read from, so a row removed
 * from it is gone after notifyDataSetChanged. The "online" value shows as a green or red dot.
 */
public class FriendCameraAdapter extends SimpleAdapter {
    public ArrayList<HashMap<String, Object>> mapArrayList;

    public FriendCameraAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from,
            int[] to) {
        super(context, data, resource, from, to);
        this.mapArrayList = data;
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        if ("true".equals(value) || "false".equals(value)) {
            v.setImageResource("true".equals(value) ? R.drawable.green_dot : R.drawable.red_dot);
        } else {
            super.setViewImage(v, value);
        }
    }
}

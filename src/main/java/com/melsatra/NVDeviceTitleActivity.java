/*
 * Reads the current device node from ProfileManager and finishes at once when none is set.
 * Otherwise it shows the node's name as the title, hides the next button and marks the device
 * online or offline with text and a coloured dot. The subclasses shown add nothing to it.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melsatra.archos.R;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.ProfileManager;

/**
 * A device screen that shows only the title bar with the current device's name, its online state
 * and a back button.
 */
public class NVDeviceTitleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smart_device_layout);
        NVDeviceNode node = ProfileManager.getInstance().getCurrentDeviceNode();
        // With no node there is nothing to show, so the screen closes before any view is filled.
        if (node == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(node.deviceName);
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // online is a Boolean that can be null. Null counts as offline, and the null check keeps
        // the unboxing from throwing.
        boolean online = node.online != null && node.online;
        TextView state = (TextView) findViewById(R.id.smart_device_online_tv);
        state.setText(online ? R.string.camera_status_online : R.string.camera_status_offline);
        state.setCompoundDrawablesWithIntrinsicBounds(online ? R.drawable.green_dot : R.drawable.red_dot, 0, 0, 0);
    }
}

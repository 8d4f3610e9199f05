/*
 * Shows only a title bar with a fixed label and a hidden next button. Its single action is back,
 * which closes the screen.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.melsatra.archos.R;

/**
 * Opened by the smart-device choices of AddCameraStep0Activity with "bind_flag" true. Shows the
 * title bar; back finishes this activity.
 */
public class ConfigSmartDevicesActivity extends Activity {
	/**
	 * Held so the anonymous click listener can finish this activity.
	 */
	private Activity mainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.config_smart_devices_layout);
		((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.config_smart_devices_label_str);
		// INVISIBLE rather than GONE keeps the button's space in the title bar.
		findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
		findViewById(R.id.navbar_back_button_tv).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.finish();
			}
		});
	}
}

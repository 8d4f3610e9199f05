/*
 * Shows the add-camera help screen with the navbar label set to the add-camera string, the next
 * button hidden and only the back button wired, with the activity itself acting as the click
 * listener. Back finishes the screen and plays a left-to-right slide.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.melsatra.archos.R;

public class AddCameraHelpActivity extends Activity implements OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_camera_help_layout);

		TextView navbar_label_tv = (TextView) findViewById(com.melsatra.archos.R.id.navbar_label_tv);
		navbar_label_tv.setText(com.melsatra.archos.R.string.navbar_label_addcamera_str);

		TextView navbar_back_button_tv = (TextView) findViewById(com.melsatra.archos.R.id.navbar_back_button_tv);
		TextView navbar_next_button_tv = (TextView) findViewById(com.melsatra.archos.R.id.navbar_next_button_tv);

		navbar_next_button_tv.setVisibility(View.INVISIBLE);

		//set OnClick Listener
		navbar_back_button_tv.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// Only a click from the back button id closes the screen, and clicks from any other view
		// are ignored.
		if (v.getId() == com.melsatra.archos.R.id.navbar_back_button_tv){
			this.finish();
			// Called right after finish so the exit uses the left-to-right animation pair in place
			// of the default transition.
			overridePendingTransition(com.melsatra.archos.R.anim.in_left2right, com.melsatra.archos.R.anim.out_left2right);
		}
	}
}

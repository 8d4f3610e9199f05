/*
 * Lets the user choose what kind of device to add. The camera button opens AddCameraStep1Activity
 * with a right-to-left slide, while the switch, air-quality and weather-station buttons all open
 * ConfigSmartDevicesActivity with "bind_flag" set to true. Each of these paths finishes this
 * screen, so going back does not return to it. The navbar back button only finishes.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.melsatra.archos.R;

public class AddCameraStep0Activity extends Activity{

	/**
	 * Self-reference that lets the anonymous back listener call finish on this activity.
	 */
	private Activity mainActivity;
	private ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mainActivity = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_camera_step0_layout);
		findViewById(com.melsatra.archos.R.id.navbar_back_button_tv).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mainActivity.finish();
			}
		});
		findViewById(com.melsatra.archos.R.id.addcam_addcamera).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addNetViewCamera();
			}
		});
		
		findViewById(com.melsatra.archos.R.id.addcam_addswitch).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startConfigWifi();
			}
		});
		
		findViewById(com.melsatra.archos.R.id.addcam_add_airquality).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startConfigWifi();
			}
		});
		
		findViewById(com.melsatra.archos.R.id.addcam_add_weather_station).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startConfigWifi();
			}
		});

	}
	
	/**
	 * Shared by the switch, air-quality and weather-station buttons, so all three open the same
	 * Wi-Fi configuration screen with the bind flag set and no custom transition.
	 */
	private void startConfigWifi(){
		Intent netvueCamera = new Intent(this, ConfigSmartDevicesActivity.class);
		netvueCamera.putExtra("bind_flag", true);
		startActivity(netvueCamera);
		finish();
	}
	
	/**
	 * No extras are passed, so step 1 opens with an empty camera ID field.
	 */
	private void addNetViewCamera(){
		Intent netvueCamera = new Intent(AddCameraStep0Activity.this, AddCameraStep1Activity.class);
		startActivity(netvueCamera);
		// The slide is set after startActivity and before finish so that it applies to this
		// forward move.
		overridePendingTransition(com.melsatra.archos.R.anim.in_right2left, com.melsatra.archos.R.anim.out_right2left);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
}

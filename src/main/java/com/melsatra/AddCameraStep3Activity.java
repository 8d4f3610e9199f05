/*
 * Third step of adding a camera: it carries deviceId, cameraName, serialNumber and an optional
 * firmware version from the incoming Intent and offers four ways to set the camera up. Each choice
 * row marks its own check image through setImageStatus. It then either shows a notice or, for QR
 * code and music play, records "configtype" in the profile key-value store and opens
 * GetLocalWiFiListActivity once the firmware checks pass. Back and next rebuild the same extras
 * for step 2 or step 4 and finish this screen.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.android.common.NVUtils;
import com.melsatra.archos.R;
import com.melsatra.manager.ProfileManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class AddCameraStep3Activity extends Activity {
	
	private ImageView first;
	private ImageView second;
	private ImageView third;
	private ImageView fourth;
	/**
	 * Holds the four check images in a fixed order so setImageStatus can hide every one except the
	 * chosen one.
	 */
	private List<ImageView> iList;
	private final String TAG = AddCameraStep3Activity.class.getSimpleName();
	private String deviceId;
	private String cameraName;
	private String serialNumber;
	/**
	 * Extra key shared with AddCameraStep4Activity, which reads the version under it and returns
	 * it when going back, so the value survives moving between the two steps.
	 */
	public static final String  KEY_FOR_ROMVERSIONS = "key_for_romVersons";
	private Activity mainActivity = null;
	/**
	 * Null when the Intent carried no version; otherwise it holds exactly one entry, which the
	 * click handlers and next() read at index 0.
	 */
	private List<String> romVersions = null;
	private boolean hidePdflag = true;
	private boolean showPdflag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_camera_step3_layout);
		deviceId = getIntent().getStringExtra("deviceId");
		cameraName = getIntent().getStringExtra("cameraName");
		serialNumber = getIntent().getStringExtra("serialNumber");
		
		initView();
		
		// A missing extra leaves romVersions null, which makes the QR-code and music-play rows
		// show the firmware-check notice instead of going on; the handlers read the field only
		// when clicked, so reading it after initView is harmless.
		String version = getIntent().getStringExtra(KEY_FOR_ROMVERSIONS);
		if(version != null ){
			
			romVersions = new ArrayList<String>();
			romVersions.add(version);
		}
		
	}

	private void initView() {
		((TextView)findViewById(R.id.navbar_label_tv)).setText(R.string.navbar_label_addcamera_str);
		findViewById(R.id.navbar_back_button_tv).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}
		});
		findViewById(R.id.navbar_next_button_tv).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				next();
			}
		});
		findViewById(R.id.addcamstep3_cable_rl).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setImageStatus(first);
				NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.addCamstep3_connect_cable_notice, mainActivity).show();
			}
		});
		findViewById(R.id.addcamstep3_qrcode_rl).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setImageStatus(third);
				if(romVersions == null){
					NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.addCamstep3_check_firmware_notice, mainActivity).show();					
				}else {
					
					Log.e("AddCameraStep3Activity", romVersions.get(0));
					Intent i = new Intent(mainActivity, GetLocalWiFiListActivity.class);
					try {
						// configtype is stored before the firmware check, so it reads qrcode even
						// when the check below refuses to continue.
						ProfileManager.getInstance().getsKVDB().put("configtype", "qrcode");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// firmware builds older than these minimums cannot be configured by QR code
					String romVer = romVersions.get(0);
					
					// The two-character prefix picks which minimum build applies; a version with
					// any other prefix skips the check and goes straight to the Wi-Fi list.
					if(romVer.startsWith("00")) {
						// Both sides go through getCameraRomBuildNum, so the comparison is between
						// the derived build numbers rather than the raw strings.
						if(NVBusinessUtil.getCameraRomBuildNum(romVer) < NVBusinessUtil.getCameraRomBuildNum("0000050525"))
						{
							NVBusinessUtilA.getErrorAlertDialogWithMessage(R.string.addcamstep3_unsupport_qrconfig, mainActivity).show();
						}else{
							
							startActivity(i);
						}
					}
					else if (romVer.startsWith("01"))
					{
						if(NVBusinessUtil.getCameraRomBuildNum(romVer) < NVBusinessUtil.getCameraRomBuildNum("0100060617")){
							NVBusinessUtilA.getErrorAlertDialogWithMessage(R.string.addcamstep3_unsupport_qrconfig, mainActivity).show();
						}
						else{
							
							startActivity(i);
						}
					}else{
						
						
						startActivity(i);
					}
					
					
				}
			}
		});
		findViewById(R.id.addcamstep3_configed_rl).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setImageStatus(second);
				NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.addCamstep3_config_already_notice, mainActivity).show();
			}
		});
		findViewById(R.id.addcamstep3_musicplayback_rl).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setImageStatus(fourth);
				
				try {
					// Unlike the QR path, music play records its config type before checking
					// whether a firmware version is known at all.
					ProfileManager.getInstance().getsKVDB().put("configtype", "musicplay");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(romVersions == null){
					NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.addCamstep3_check_firmware_notice, mainActivity).show();					
				}else {
					
					// When supportMusicConfig returns false this handler starts nothing and shows
					// nothing itself.
					boolean supportMusicConfig = NVUtils.supportMusicConfig(romVersions.get(0),mainActivity);
					
					if (supportMusicConfig)
					{
						Intent i = new Intent(mainActivity, GetLocalWiFiListActivity.class);
						
						startActivity(i);
					}
				}
			}
		});
		
		
		first = (ImageView)findViewById(R.id.addcamstep3_firstc_iv);
		second = (ImageView)findViewById(R.id.addcamstep3_secondc_iv);
		third = (ImageView)findViewById(R.id.addcamstep3_thirdc_iv);
		fourth = (ImageView) findViewById(R.id.addcamstep3_fourthc_iv);
		iList = new ArrayList<ImageView>();
		iList.add(first);
		iList.add(second);
		iList.add(third);
		iList.add(fourth);
		
	}
	
	/**
	 * Shows the given image and hides each other image in iList; View keeps identity equals, so
	 * only the same object is skipped in the loop.
	 */
	private void setImageStatus(ImageView i){
		i.setVisibility(View.VISIBLE);
		for(ImageView iv : iList){
			Log.e(TAG, iv.getId()+" : "+i.getId());
			if(!i.equals(iv)) {
				iv.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Returns to step 2 with the three camera extras but without the firmware version; finish
	 * removes this step, so the wizard does not stack copies of itself.
	 */
	private void back() {
		Intent step2 = new Intent(this, AddCameraStep2Activity.class);
		step2.putExtra("deviceId", deviceId);
		step2.putExtra("cameraName", cameraName);
		step2.putExtra("serialNumber", serialNumber);
		startActivity(step2);
		overridePendingTransition(R.anim.in_left2right, R.anim.out_left2right);
		finish();
	}
	/**
	 * Forwards the extras plus the version when it is known, so step 4 can hand it back if the
	 * user returns here.
	 */
	private void next() {
		Intent step4 = new Intent(this, AddCameraStep4Activity.class);
		step4.putExtra("deviceId", deviceId);
		step4.putExtra("cameraName", cameraName);
		step4.putExtra("serialNumber", serialNumber);
		
		if(romVersions != null){
			
			step4.putExtra(KEY_FOR_ROMVERSIONS, romVersions.get(0));
		}
		
		startActivity(step4);
		overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
		finish();
	}
}

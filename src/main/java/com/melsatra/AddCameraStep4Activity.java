/*
 * Final step of adding a camera: it shows the camera's name and serial, polls the device's open
 * info through nvTimerRequestManager to display its online state and firmware, and submits
 * addDevice in an AsyncTask when submit is tapped. Polling starts in onCreate after init and stops
 * in onDestroy. Each poll result is stored in deviceInfo, which the submit's onPostExecute reads
 * to decide whether to show a firmware-update notice before closing. Every successful submit sets
 * MycamActivity.needRefresh and finishes; back returns to step 3 with the same extras, including
 * the version.
 */
package com.melsatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIAddDeviceRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceOpenInfoRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceOpenInfoResponse;
import com.melsatra.manager.NVTimerRequestManager;
import com.melsatra.misc.WarningDialog;

import java.util.ArrayList;
import java.util.List;

public class AddCameraStep4Activity extends Activity implements OnClickListener {
	private ProgressDialog pd;
	private AsyncTask<Void, Void, Boolean> addCameraTask;
	/**
	 * Checked and cleared in onResume, so its notice shows at most once for each time it is set.
	 */
	private boolean willNotice = false;
	private TextView navbar_done_button_tv;
	private String deviceId;
	private String cameraName;
	private String serialNumber;
	private Intent step3;
	private TextView bottomText;
	/**
	 * Latest open-info response from the timer request; it is null until one arrives, or when the
	 * device id is 0, and the submit result reads it.
	 */
	NVRestAPIGetDeviceOpenInfoResponse deviceInfo;
	AddCameraStep4Activity mainActivity = null;
	private final String TAG = "AddCamerastep4Activity";
	private ProgressBar progressBar1;
	private TextView load_tv;
	private TextView camera_status_tv;
	private TextView camera_name_tv;
	private ImageView camera_status_im;
	private TextView camera_id_tv;
	private View loadView;
	private TextView romVersion;
	/**
	 * Null unless the Intent carried a version; when set it holds exactly one entry, passed back
	 * to step 3 under the shared key.
	 */
	private List<String> romVersions = null;
	/**
	 * Any message it receives hides the loading view; delayHideLoadView posts one with a 2000 ms
	 * delay.
	 */
	private Handler delayHide = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadView.setVisibility(View.INVISIBLE);
		}
	};
	private TextView firmwareText;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_camera_step4_layout);
		mainActivity = this;
		
		
		init();
		// init must run first, because the timer callbacks use the views and deviceId that it
		// fills in.
		nvTimerRequestManager.runTask();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the screen on while this step is in front; the flag applies to this activity's
		// window only.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(willNotice) {
			willNotice = false;
			NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.addcamstep4_notice_click, mainActivity).show();
		}
	}
	@Override
	protected void onPause() {
		Log.d("step4","onPause");
		super.onPause();
	}

	private void init(){
		deviceId = getIntent().getStringExtra("deviceId");
		serialNumber = getIntent().getStringExtra("serialNumber");
		cameraName = getIntent().getStringExtra("cameraName");
		String romVers = getIntent().getStringExtra(AddCameraStep3Activity.KEY_FOR_ROMVERSIONS);
		if(romVers!=null) {
			romVersions = new ArrayList<String>();
			romVersions.add(romVers);
		}
		((TextView)findViewById(R.id.navbar_label_tv)).setText(R.string.navbar_label_addcamera_str);
		TextView navbar_back_button_tv = (TextView)findViewById(R.id.navbar_back_button_tv);
		
		navbar_done_button_tv = (TextView)findViewById(R.id.navbar_next_button_tv);
		navbar_done_button_tv.setText(R.string.navbar_button_submit_str);
		
		progressBar1 = (ProgressBar)findViewById(R.id.progressBar1);
		load_tv = (TextView)findViewById(R.id.load_tv);
		
		navbar_back_button_tv.setOnClickListener(this);
		navbar_done_button_tv.setOnClickListener(this);
		findViewById(R.id.help_rl).setOnClickListener(this);
		firmwareText = (TextView)findViewById(R.id.addcamstep4_firmware_status);
		camera_status_im = (ImageView)findViewById(R.id.camera_status_im);
		camera_status_tv = (TextView)findViewById(R.id.camera_status_tv);
		camera_name_tv = (TextView) findViewById(R.id.camera_name_tv);
		camera_id_tv = (TextView) findViewById(R.id.camera_id_tv);
		
		camera_status_tv.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		// The extras are joined straight into the text, so a missing extra shows as the word null.
		camera_id_tv.setText(getResources().getString(R.string.addCameraHelp_cameraid_pre_str)+" "+serialNumber);
		camera_name_tv.setText(getResources().getString(R.string.addCameraHelp_cameraname_pre_str)+" "+cameraName);
		bottomText = (TextView) findViewById(R.id.addcamstep4_submit_wait_notice_tv);
		
		loadView = findViewById(R.id.addcamstep4_loading_ll);
		romVersion = (TextView) findViewById(R.id.addcamstep4_firmware_version_tv);
		// Placeholder until onComplete replaces it with the current firmware reported by the
		// server.
		romVersion.setText(getString(R.string.addCamstep4_firmware_version_pre)+" "+getString(R.string.addCamstep4_firmware_version_unknown));
	}
	/**
	 * Makes the loading view visible and posts an empty message that delayHide handles 2000 ms
	 * later to hide it again.
	 */
	private void delayHideLoadView(){
		loadView.setVisibility(View.VISIBLE);
		delayHide.sendEmptyMessageDelayed(0, 2000);
	}
	@Override
	public void onClick(View v) {
		// One listener serves the back, help and submit views, told apart by id.
		switch (v.getId()) {
		case R.id.navbar_back_button_tv:
			step3 = new Intent(this, AddCameraStep3Activity.class);
			step3.putExtra("deviceId", deviceId);
			step3.putExtra("cameraName", cameraName);
			step3.putExtra("serialNumber", serialNumber);
			
			if(romVersions!= null 
					) {
				step3.putExtra(AddCameraStep3Activity.KEY_FOR_ROMVERSIONS, romVersions.get(0));
			}
			
			startActivity(step3);
			overridePendingTransition(R.anim.in_left2right, R.anim.out_left2right);
			finish();
		break;
		
		case R.id.help_rl:
			// Help opens on top without finish, so returning from it lands back on this step with
			// its state intact.
			Intent needHelp = new Intent(this, AddCameraHelpActivity.class);
			startActivity(needHelp);
			overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
		break;
		case R.id.navbar_next_button_tv:
			startAddCameraTask();
		break;
		}
	}
	
	
	/**
	 * Cancels any earlier submit and closes its dialog before starting a new one, so at most one
	 * addDevice call and one progress dialog belong to the screen at a time.
	 */
	public void startAddCameraTask() {
		if(addCameraTask != null) {
			addCameraTask.cancel(true);
			addCameraTask = null;
		}
		try {
			if(pd != null && pd.isShowing()) {
				pd.cancel();
				pd = null;
			}
		} catch (Exception e) {
		}
		addCameraTask=new AsyncTask<Void, Void, Boolean>() {
			NVAPIException nVAPIException;
			@Override
			protected void onPreExecute() {
				// Disabling submit and using a dialog that cannot be cancelled keep the user from
				// sending a second request while one is running.
				navbar_done_button_tv.setEnabled(false);
				pd = new ProgressDialog(AddCameraStep4Activity.this);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage(getResources().getString(R.string.pd_message_loading_str));
				pd.setCancelable(false);
				pd.setCanceledOnTouchOutside(false);
				pd.show();
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				
				// Runs off the UI thread; an NVAPIException is kept in nVAPIException and turned
				// into a false result, which onPostExecute shows as a warning.
				NVRestAPIAddDeviceRequest request = new NVRestAPIAddDeviceRequest(serialNumber, cameraName);
				try {
					NVRestFactory.getRestClient().addDevice(request);
				} catch (NVAPIException e) {
					if(e != null)
						e.printStackTrace();
					nVAPIException = e;
					return false;
				}
				return true;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// On success, if the current and newest firmware differ, the user must confirm an
				// update notice before the screen closes. Otherwise, or when no device info has
				// arrived, it closes right away. needRefresh is set on each of these paths before
				// finish.
				if(result) {
					if(deviceInfo != null){
						if(!deviceInfo.currentFirmware.equals(deviceInfo.newestFirmware)){
							new AlertDialog.Builder(mainActivity).setTitle(R.string.succ_str).setMessage(getString(R.string.addcamstep4_update_notice)).setCancelable(false).setPositiveButton(R.string.ok_str,new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MycamActivity.needRefresh = true;
									finish();
								}
							}).show();
						}else{
							MycamActivity.needRefresh = true;
							finish();
						}
					}else{
						Toast.makeText(AddCameraStep4Activity.this, R.string.succ_str, Toast.LENGTH_LONG).show();
						MycamActivity.needRefresh = true;
						finish();
					}
					
				}
				else {
					new WarningDialog(mainActivity, nVAPIException).show();
				}
				// The button and the dialog are reset on both outcomes, so a failed submit can be
				// retried.
				navbar_done_button_tv.setEnabled(true);
				try {
					if(pd != null && pd.isShowing()) {
						pd.cancel();
						pd = null;
					}
				} catch (Exception e) {
				}
			}
			@Override
			protected void onCancelled() {
				navbar_done_button_tv.setEnabled(true);
				try {
					if(pd != null && pd.isShowing()) {
						pd.cancel();
						pd = null;
					}
				} catch (Exception e) {
				}
			}
		}.execute();
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with runTask in onCreate.
		nvTimerRequestManager.stopTimer();
		// A submit still running goes with the screen: onCancelled replaces its answer, and its
		// dialog is dismissed now so that no window outlives the activity.
		if(addCameraTask != null) {
			addCameraTask.cancel(true);
			addCameraTask = null;
		}
		if(pd != null && pd.isShowing()) {
			pd.cancel();
			pd = null;
		}
	}
	/**
	 * onRequest builds and sends the open-info call for deviceId; onComplete and onError update
	 * the status views from its outcome.
	 */
	NVTimerRequestManager<NVRestAPIGetDeviceOpenInfoResponse> nvTimerRequestManager = new NVTimerRequestManager<NVRestAPIGetDeviceOpenInfoResponse>() {
		@Override
		public void onPreExecute() {
			progressBar1.setVisibility(View.VISIBLE);
			load_tv.setVisibility(View.VISIBLE);
		}
		public NVRestAPIGetDeviceOpenInfoResponse onRequest() throws NVAPIException {
			// parseLong throws NumberFormatException for a null or non-numeric deviceId; an id of
			// 0 returns null without calling the server.
			Long id = Long.parseLong(deviceId);
			if (id == 0L) {
				return null;
			}
			
			NVRestAPIGetDeviceOpenInfoRequest request = new NVRestAPIGetDeviceOpenInfoRequest(id);
			return NVRestFactory.getRestClient().getDeviceOpenInfo(request);
		};
		public void onComplete(NVRestAPIGetDeviceOpenInfoResponse res) {
			deviceInfo = res;
			progressBar1.setVisibility(View.INVISIBLE);
			load_tv.setVisibility(View.INVISIBLE);
			// A null response still hides the progress views and clears deviceInfo, but leaves the
			// version placeholder and status text unchanged.
			if(res != null) {
				
				romVersion.setText(getString(R.string.addCamstep4_firmware_version_pre)+" "+res.currentFirmware);
				// Only an exact string match counts as latest; any other difference shows the
				// not-latest text.
				if(res.currentFirmware.equals(res.newestFirmware)){
					firmwareText.setText(R.string.addCamstep3_firmware_latest);
				}else{
					firmwareText.setText(R.string.addCamstep3_firmware_not_latest);
				}
				// The online flag also chooses the bottom notice: submit guidance when the camera
				// is online, wait guidance when it is offline.
				if(res.online) {
					camera_status_im.setImageResource(R.drawable.green_dot);
					camera_status_tv.setText(R.string.camera_status_online);
					bottomText.setText(R.string.addcamstep3_submit_notice);
				}
				else {
					camera_status_im.setImageResource(R.drawable.red_dot);
					camera_status_tv.setText(R.string.camera_status_offline);
					bottomText.setText(R.string.addcamstep4_wait_notice);
				}
			}
		};
		// On error only the indicators are hidden and a warning is shown; deviceInfo keeps its
		// previous value.
		public void onError(NVAPIException e) {
			progressBar1.setVisibility(View.INVISIBLE);
			load_tv.setVisibility(View.INVISIBLE);
			new WarningDialog(mainActivity, e).show();
		};
	};
	
}

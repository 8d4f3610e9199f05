/*
 * Runs the second step of adding a camera: it shows the serial number and asks for a camera name.
 * The navbar next button first fetches the device's open info on a background task, using deviceId
 * parsed from its string extra, and stores currentFirmware in romVersions. nextStep then checks
 * the name and starts AddCameraStep3Activity with deviceId, cameraName, serialNumber and, when
 * set, the firmware. The Enter key calls nextStep directly and skips the lookup, so the firmware
 * is forwarded only if a lookup has already completed. Back rebuilds step 1 with the current
 * extras.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melsatra.archos.R;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceOpenInfoRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceOpenInfoResponse;
import com.melsatra.misc.WarningDialog;

/*
 * Add Camera Step 2
 */
public class AddCameraStep2Activity extends Activity implements OnClickListener {

	// component
	private EditText camera_name_et;
	private TextView camera_id_tv;

	//UI Task
	private AsyncTask<Void, Void, Boolean>getDeviceInfoTask;

	// Dialog
	private ProgressDialog pd;
	private Intent step1;
	private Intent step3;

	//Need data
	private String cameraName;
	private String serialNumber;
	private String deviceId;
	/**
	 * Filled by a successful info lookup; while it is null, no firmware extra goes to step 3.
	 */
	String romVersions;

	// methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_camera_step2_layout);

		// Step 1 passes only deviceId and serialNumber, so cameraName is null on that path.
		deviceId = getIntent().getStringExtra("deviceId");
		cameraName = getIntent().getStringExtra("cameraName");
		serialNumber = getIntent().getStringExtra("serialNumber");
		
		camera_name_et = (EditText) findViewById(com.melsatra.archos.R.id.camera_name_et);
		camera_id_tv = (TextView) findViewById(com.melsatra.archos.R.id.camera_id_tv);

		// Focus goes to the name field so typing lands there on arrival.
		camera_name_et.requestFocus();
		camera_name_et.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					nextStep();
					return true;
				}
				return false;
			}
		});
		

		if (!TextUtils.isEmpty(serialNumber)) {
			camera_id_tv.setText(serialNumber);
			// The label ends up as the localized prefix, a space and the serial number.
			camera_id_tv.setText(getResources().getString(com.melsatra.archos.R.string.addCameraHelp_cameraid_pre_str) + " " + serialNumber);
		}

		if (!TextUtils.isEmpty(cameraName)) {
			camera_name_et.setText(cameraName);
		}

		// for title bar
		TextView navbar_label_tv = (TextView) findViewById(com.melsatra.archos.R.id.navbar_label_tv);
		navbar_label_tv.setText(com.melsatra.archos.R.string.navbar_label_addcamera_str);
		TextView navbar_back_button_tv = (TextView) findViewById(com.melsatra.archos.R.id.navbar_back_button_tv);
		TextView navbar_next_button_tv = (TextView) findViewById(com.melsatra.archos.R.id.navbar_next_button_tv);
		navbar_back_button_tv.setOnClickListener(this);
		navbar_next_button_tv.setOnClickListener(this);
	}

	/**
	 * validateCameraName returns 0 for a valid name; the keyboard is hidden before moving on, and
	 * any other code shows an error dialog while the user stays on this screen.
	 */
	protected void nextStep() {

		String name = camera_name_et.getText().toString().trim();
		int code = NVBusinessUtilA.validateCameraName(name);
		if(code == 0){

			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(camera_name_et.getApplicationWindowToken(), 0);

			// do next step
			step3 = new Intent(this, AddCameraStep3Activity.class);
			// pass value to the next step
			step3.putExtra("deviceId", deviceId);
			step3.putExtra("cameraName", name);
			step3.putExtra("serialNumber", serialNumber);
			
			if(romVersions != null){
				step3.putExtra(AddCameraStep3Activity.KEY_FOR_ROMVERSIONS, romVersions);
			}
			startActivity(step3);
			overridePendingTransition(com.melsatra.archos.R.anim.in_right2left, com.melsatra.archos.R.anim.out_right2left);
			finish();
		}else{
			// show error dialog
			String message = NVBusinessUtilA.getMessageByUtilCode(code, AddCameraStep2Activity.this);
			NVBusinessUtilA.getErrorAlertDialogWithMessage(message, AddCameraStep2Activity.this).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case com.melsatra.archos.R.id.navbar_next_button_tv:
				// deviceId must be a decimal long string, which step 1 supplies from
				// resp.deviceID.toString().
				getDeviceInfoTask(Long.valueOf(deviceId));
				break;
			case com.melsatra.archos.R.id.navbar_back_button_tv:
				// Back explicitly restarts step 1 with the three extras, so its field is refilled
				// from serialNumber.
				step1 = new Intent(this, AddCameraStep1Activity.class);
				step1.putExtra("deviceId", deviceId);
				step1.putExtra("cameraName", cameraName);
				step1.putExtra("serialNumber", serialNumber);
				startActivity(step1);
				overridePendingTransition(com.melsatra.archos.R.anim.in_left2right, com.melsatra.archos.R.anim.out_left2right);
				finish();
				break;
		}
	}

	public void getDeviceInfoTask(final Long deviceId){

		// Cancels any earlier lookup and closes its dialog so only one runs at a time.
		if(getDeviceInfoTask != null){
			getDeviceInfoTask.cancel(true);
			getDeviceInfoTask = null;
		}
		try {
			if(pd != null && pd.isShowing()){
				pd.cancel();
			}
		} catch (Exception e) {}

		getDeviceInfoTask = new AsyncTask<Void, Void, Boolean>() {

			NVAPIException nVAPIException;
			NVRestAPIGetDeviceOpenInfoResponse res ;
				@Override
				protected void onPreExecute() {

					pd = NVBusinessUtilA.getProgressDialogWithMessage(null, AddCameraStep2Activity.this);
					pd.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {

					NVRestAPIGetDeviceOpenInfoRequest request = new NVRestAPIGetDeviceOpenInfoRequest(deviceId);
					try {
						res = NVRestFactory.getRestClient().getDeviceOpenInfo(request);
					} catch (NVAPIException e1) {
						nVAPIException = e1;
						return false;
					}

					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					
					// The dialog is closed before the result is handled, and pd is cleared so
					// later cleanup skips it.
					try {
						if(pd != null && pd.isShowing()){
							pd.cancel();
							pd = null;
						}
					} catch (Exception e) {}

					if(!result){
						new WarningDialog(AddCameraStep2Activity.this, nVAPIException).show();
					}else{
						// A null response does nothing, which leaves the user on this screen.
						if(res != null){
							// If the name then fails validation, the error dialog shows and
							// romVersions keeps the fetched value for the next attempt.
							romVersions = res.currentFirmware;
							nextStep();
						}
					}
				}

				// Nothing happens on cancellation; the next getDeviceInfoTask call closes a dialog
				// that is still showing.
				@Override
				protected void onCancelled() {
				}
		};
		getDeviceInfoTask.execute(null, null);
	}
}

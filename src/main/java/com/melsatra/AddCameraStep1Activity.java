/*
 * Runs the first step of adding a camera. The user types or scans a serial number, which is
 * checked locally and then resolved to a device ID through the REST client on a background task.
 * On success the keyboard is hidden, AddCameraStep2Activity starts with "deviceId" and
 * "serialNumber", and this screen finishes; on an API failure a WarningDialog shows the exception.
 * The field can be prefilled from the "serialNumber" or "cameraId" extras, or from a scan result
 * with request code 12.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceIDRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceIDResponse;
import com.melsatra.misc.WarningDialog;

public class AddCameraStep1Activity extends Activity implements OnClickListener{

	private EditText camera_id_et;
	/**
	 * Holds the lookup that is running, so a new submit can cancel it before starting another.
	 */
	private AsyncTask<Void, Void, Boolean>getDeviceIDTask;
	private String cameraName;
	/**
	 * Progress dialog shared by the task callbacks and the cleanup at the start of
	 * getDeviceIDTask.
	 */
	private ProgressDialog pd;
	private Intent step0;
	private Intent step2;
	private String deviceId;
	private String serialNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_camera_step1_layout);
		camera_id_et = (EditText) findViewById(com.melsatra.archos.R.id.camera_id_et);

		// Step 2's back button restarts this screen with deviceId, cameraName and serialNumber;
		// the trimmed serial number refills the field.
		if (getIntent() != null){
			deviceId = getIntent().getStringExtra("deviceId");
			cameraName = getIntent().getStringExtra("cameraName");
			serialNumber = getIntent().getStringExtra("serialNumber");
			if (serialNumber != null){
				camera_id_et.setText(serialNumber.trim());
			}
		}
		camera_id_et.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter submits, so a single press does not trigger nextStep
				// twice. Returning true consumes the event.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)){
					nextStep();
					return true;
				}
				return false;
			}
		});
		TextView navbar_label_tv = (TextView) findViewById(com.melsatra.archos.R.id.navbar_label_tv);

		navbar_label_tv.setText(com.melsatra.archos.R.string.navbar_label_addcamera_str);

		TextView navbar_back_button_tv = (TextView) findViewById(com.melsatra.archos.R.id.navbar_back_button_tv);
		TextView navbar_next_button_tv = (TextView) findViewById(com.melsatra.archos.R.id.navbar_next_button_tv);
		
		View scan_id = findViewById(com.melsatra.archos.R.id.scan_id);

		//set OnClick Listener
		navbar_back_button_tv.setOnClickListener(this);
		navbar_next_button_tv.setOnClickListener(this);
		scan_id.setOnClickListener(this);
		// Applied after the serialNumber extra, so a non-empty cameraId takes precedence when both
		// are present.
		String cameraId = getIntent().getStringExtra("cameraId");
		
		if (!TextUtils.isEmpty(cameraId)) {
			camera_id_et.setText(cameraId);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case com.melsatra.archos.R.id.navbar_back_button_tv:
			this.finish();
			break;
		case com.melsatra.archos.R.id.scan_id:
			startScanCode();
			break;
		case com.melsatra.archos.R.id.navbar_next_button_tv:
			nextStep();
			break;
		}
	}

	/**
	 * Trims the input and makes the network call only when validateCameraID returns 0; any other
	 * code is mapped to a message and shown in an error dialog.
	 */
	private void nextStep(){
		String serialNumber = camera_id_et.getText().toString().trim();
		
		int code = NVBusinessUtilA.validateCameraID(serialNumber);
		if(code == 0){
			getDeviceIDTask(serialNumber);
		}else{
			String message = NVBusinessUtilA.getMessageByUtilCode(code, this);
			NVBusinessUtilA.getErrorAlertDialogWithMessage(message, this).show();
		}
	}

	/**
	 * Looks up the device ID for the serial number and moves on to step 2.
	 * @param serialNumber
	 */
	public void getDeviceIDTask(final String serialNumber){

		// Cancelling the old task and closing any showing dialog keeps one lookup and one spinner
		// at a time.
		if(getDeviceIDTask != null){
			getDeviceIDTask.cancel(true);
			getDeviceIDTask = null;
		}
		try {
			if(pd != null && pd.isShowing()){
				pd.cancel();
			}
		} catch (Exception e) {}

		getDeviceIDTask = new AsyncTask<Void, Void, Boolean>() {

			// Carry either the exception or the response from the background thread to
			// onPostExecute.
			NVAPIException nVAPIException;
			NVRestAPIGetDeviceIDResponse resp;
				@Override
				protected void onPreExecute() {
					pd = NVBusinessUtilA.getProgressDialogWithMessage(null, AddCameraStep1Activity.this);
					pd.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {

					// Runs off the UI thread; an NVAPIException is stored and reported through a
					// false result.
					try {
						NVRestAPIGetDeviceIDRequest request = new NVRestAPIGetDeviceIDRequest(serialNumber);
						resp = NVRestFactory.getRestClient().getDeviceID(request);
					} catch (NVAPIException e) {
						nVAPIException = e;
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {

					if(!result){
						new WarningDialog(AddCameraStep1Activity.this, nVAPIException).show();
					}else{

						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(camera_id_et.getApplicationWindowToken(), 0);

						step2 = new Intent(AddCameraStep1Activity.this, AddCameraStep2Activity.class);
						// The device ID is passed on as a string, and step 2 parses it back with
						// Long.valueOf.
						step2.putExtra("deviceId", resp.deviceID.toString());
						step2.putExtra("serialNumber", serialNumber);
						startActivity(step2);
						overridePendingTransition(com.melsatra.archos.R.anim.in_right2left, com.melsatra.archos.R.anim.out_right2left);
						finish();
					}
					// The dialog is closed after either outcome has been handled.
					try {
						if(pd != null && pd.isShowing()){
							pd.cancel();
						}
					} catch (Exception e) {}

				}

				// onPostExecute does not run after a cancel, so the dialog is closed here.
				@Override
				protected void onCancelled() {
					try {
						if(pd != null && pd.isShowing()){
							pd.cancel();
						}
					} catch (Exception e) {}
				}
		};
		// The two nulls fill the Void varargs, which doInBackground ignores.
		getDeviceIDTask.execute(null, null);
	}

	/**
	 * Sends an implicit intent whose action is the package name, asking for QR codes; request code
	 * 12 is matched in onActivityResult.
	 */
	public void startScanCode(){
		Intent intent = new Intent(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("SCAN_FORMATS", "QR_CODE");
		startActivityForResult(intent, 12);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 12) {
			if (resultCode == RESULT_OK) {
				// A non-empty SCAN_RESULT replaces the field text, while a cancelled or empty scan
				// leaves the field unchanged.
				String contents = data.getStringExtra("SCAN_RESULT");
				if(contents!=null && contents.length() > 0) {
					camera_id_et.setText(contents);
				}
			}
		} else {
			// Any request code other than 12 is only logged as an error.
			Log.e("Add", "recv unexpected result code, request code="+requestCode);
		}
	}

}

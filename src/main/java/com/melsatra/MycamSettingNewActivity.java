/*
 * Edits the name of the device node that ProfileManager marks as current, and finishes at once
 * when there is none. Done trims and validates the name locally, showing the validation message
 * when it fails. Otherwise RenameTask calls the web API off the UI thread. The task returns any
 * exception instead of throwing it. Only on success is the shared node's name changed.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIRenameDeviceRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.ProfileManager;
import com.melsatra.misc.WarningDialog;

/**
 * Settings of the current camera: renames it on the web API and returns RESULT_OK with the new
 * name in the device node.
 */
public class MycamSettingNewActivity extends Activity {
	private MycamSettingNewActivity mainActivity = null;
	private NVDeviceNode cameraNode;
	private EditText nameEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mycam_setting_new_layout);
		cameraNode = ProfileManager.getInstance().getCurrentDeviceNode();
		if(cameraNode == null) {
			finish();
			return;
		}
		nameEdit = (EditText) findViewById(R.id.mycam_setting_name_et);
		nameEdit.setText(cameraNode.deviceName);
		TextView serial = (TextView) findViewById(R.id.mycam_setting_serial_tv);
		// The serial is only displayed, through a formatted string; only the name can be edited.
		serial.setText(getString(R.string.mycam_setting_serial_str, cameraNode.serialNumber));

		TextView label = (TextView) findViewById(R.id.navbar_label_tv);
		label.setText(R.string.mycam_setting_title_str);
		findViewById(R.id.navbar_back_button_tv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView done = (TextView) findViewById(R.id.navbar_next_button_tv);
		done.setText(R.string.navbar_button_done_str);
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString().trim();
				// Validation runs on the trimmed name, and that same trimmed text is sent and
				// stored.
				int code = NVBusinessUtilA.validateCameraName(name);
				if(code != NVBusinessUtilA.CODE_OK) {
					NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getMessageByUtilCode(code, mainActivity), mainActivity).show();
				} else {
					new RenameTask(name).execute();
				}
			}
		});
	}

	/**
	 * Yields null on success or the API exception, so onPostExecute can branch on the UI thread.
	 */
	class RenameTask extends AsyncTask<Void, Void, NVAPIException> {
		private String name;
		private ProgressDialog pd;

		RenameTask(String name) {
			this.name = name;
		}

		@Override
		protected void onPreExecute() {
			pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
			pd.show();
		}

		@Override
		protected NVAPIException doInBackground(Void... params) {
			try {
				// Sends only the device id and the new name.
				NVRestFactory.getRestClient().renameDevice(new NVRestAPIRenameDeviceRequest(cameraNode.deviceID, name));
				return null;
			} catch (NVAPIException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(NVAPIException e) {
			// Dismissed before either outcome, so the dialog never outlives the request.
			pd.dismiss();
			if(e != null) {
				new WarningDialog(mainActivity, e).show();
			} else {
				// The node is changed in place only after the server accepted the name. A failed
				// rename leaves it unchanged, while holders of the node see the new name.
				cameraNode.deviceName = name;
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}

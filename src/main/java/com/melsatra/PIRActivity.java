/*
 * Shows and edits the settings of the PIR device picked in ProfileManager, talking to the device
 * service through an NVIOTClient built for the node's server region. onCreate builds the client,
 * wires the toggles and spinners in initViews and starts a GetDeviceUnitsTask, which reads the
 * unit list on a background thread and copies each value into the widgets. User changes go through
 * updateButtonStatus into a SetUnitStatusTask that writes one unit through the PIRHandler held in
 * ph. The invokeFromUser, canEnterBell and canEnterLED1 flags keep widget updates made while
 * loading from being sent back to the device.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.iot.client.NVIOTClient;
import com.melsatra.iot.client.NVIOTClientFactory;
import com.melsatra.iot.client.exception.NVIOTClientException;
import com.melsatra.iot.client.exception.NVIOTServiceException;
import com.melsatra.iot.client.exception.NVIOTUserAuthFailedException;
import com.melsatra.iot.common.device.units.impl.AlarmBody;
import com.melsatra.iot.common.device.units.impl.BatteryBody;
import com.melsatra.iot.common.device.units.impl.IndicatorBody;
import com.melsatra.iot.common.device.units.impl.TriggerBody;
import com.melsatra.iot.common.device.units.impl.WorkModeBody;
import com.melsatra.iot.common.model.NVRegion;
import com.melsatra.iot.common.model.device.DeviceUnits;
import com.melsatra.iot.common.model.device.UnitObj;
import com.melsatra.iot.products.handler.PIRHandler;
import com.melsatra.manager.ProfileManager;
import com.melsatra.misc.NVIOTClientKeyManager;

import java.util.List;

public class PIRActivity extends Activity {
	private final String TAG = PIRActivity.class.getSimpleName();
	private PIRActivity mainActivity;
	private NVDeviceNode node;
	private String deviceID;

	private ToggleButton workmodeTB;
	private ToggleButton beepTB;
	private ToggleButton toneTB;
	private ToggleButton led2TB;

	private Spinner bellSP;
	private Spinner led1SP;

	private PIRHandler ph;

	private NVIOTClient IOTClient;
	/**
	 * Shared by all four toggles: false marks the next checked-change callback as caused by
	 * loading rather than by the user, and whichever listener sees it resets it to true without
	 * sending.
	 */
	private boolean invokeFromUser = true;
	/**
	 * Both spinner flags start false, so the first selection callback each spinner gets after its
	 * adapter is set is swallowed; after that they follow the same pattern as invokeFromUser.
	 */
	private boolean canEnterBell = false;
	private boolean canEnterLED1 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pir_layout);
		mainActivity = this;
		node = ProfileManager.getInstance().getCurrentDeviceNode();
		// Without a current device there is nothing to show, so the activity closes before any
		// client or view setup.
		if (node == null) {
			finish();
			return;
		}
		deviceID = node.deviceID.toString();
		NVIOTClientFactory instance = NVIOTClientFactory.getInstance();
		// The factory is initialised with the stored user's name and password hash before
		// getClient is asked for a client; the region comes from the node's serverAddr.
		NVIOTClientFactory.init("YOUR_PRODUCT_KEY", NVIOTClientKeyManager
				.getInstance(
						mainActivity,
						NVRestFactory.getKeyManager().loadUserCredential().username,
						NVRestFactory.getKeyManager().loadUserCredential().passhash));
		IOTClient = instance.getClient(NVRegion.fromName(node.serverAddr));

		initViews();
		new GetDeviceUnitsTask().execute(false);
	}

	private void initViews() {

		beepTB = (ToggleButton) findViewById(R.id.beep);
		toneTB = (ToggleButton) findViewById(R.id.tone);
		led2TB = (ToggleButton) findViewById(R.id.led2);
		workmodeTB = (ToggleButton) findViewById(R.id.workmode);

		beepTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.i(TAG, "beep invoked onCheckedChanged..");
				// A false flag means this callback came from setChecked in
				// GetDeviceUnitsTask.onPostExecute, so only the flag is restored and nothing is
				// sent.
				if (!invokeFromUser) {
					invokeFromUser = true;
				} else {
					updateButtonStatus(isChecked, PIRHandler.TAG_BEEP);
				}
			}
		});
		toneTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.i(TAG, "tone invoked onCheckedChanged..");
				if (!invokeFromUser) {
					invokeFromUser = true;
				} else {
					updateButtonStatus(isChecked, PIRHandler.TAG_TONE);
				}
			}
		});
		led2TB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.i(TAG, "led2 invoked onCheckedChanged..");
				if (!invokeFromUser) {
					invokeFromUser = true;
				} else {
					updateButtonStatus(isChecked, PIRHandler.TAG_LED2);
				}
			}
		});
		workmodeTB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.i(TAG, "workmode invoked onCheckedChanged..");
				if (!invokeFromUser) {
					invokeFromUser = true;
				} else {
					updateButtonStatus(isChecked, PIRHandler.TAG_WORK_MODE);
				}
			}
		});

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.bell, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bellSP = (Spinner) findViewById(R.id.bell_sp);
		bellSP.setAdapter(adapter);
		bellSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "bellSP selected " + position);
				// Skips the callback when the flag is false, whether it is the first one after
				// setup or one caused by setSelection while loading; the skipped call sets the
				// flag, so later user picks are sent with the item position as the status.
				if (!canEnterBell) {
					canEnterBell = true;
				} else {
					updateButtonStatus(position, PIRHandler.TAG_BELL);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		adapter = ArrayAdapter.createFromResource(this, R.array.led1,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		led1SP = (Spinner) findViewById(R.id.led1_sp);
		led1SP.setAdapter(adapter);
		led1SP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "led1SP selected " + position);
				if (!canEnterLED1) {
					canEnterLED1 = true;
				} else {
					updateButtonStatus(position, PIRHandler.TAG_LED1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Refresh passes true, which sends a request to the device before reading; the initial
		// load passes false and only reads.
		findViewById(R.id.refresh_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new GetDeviceUnitsTask().execute(true);
			}
		});
	}

	private void updateButtonStatus(boolean isChecked, String utag) {
		// Toggles map to 1 when checked and 0 otherwise, the same 0/1 values the loader compares
		// against.
		int status = isChecked ? 1 : 0;
		updateButtonStatus(status, utag);
	}

	private void updateButtonStatus(int status, String utag) {
		// The task carries the status with the tag, so each change sends its own value.
		new SetUnitStatusTask().execute(utag, String.valueOf(status));
	}

	/**
	 * Runs off the UI thread. Every tag, work mode included, is sent with an IndicatorBody
	 * carrying the given status. Depends on ph, which is created by getDeviceUnits.
	 */
	private void setUnitStatus(String utag, int status) {

		try {
			IndicatorBody body = new IndicatorBody();
			body.status = status;

			Log.e(TAG, "status: " + body.status + " utag: " + utag);

			// ph.actionSet builds the update for the one unit named by utag. Every client
			// exception is only printed, so a failed write leaves the widget showing the user's
			// choice until the next refresh.
			IOTClient.updateDeviceUnits(deviceID, ph.actionSet(utag, body));
		} catch (NVIOTUserAuthFailedException e) {
			e.printStackTrace();
		} catch (NVIOTServiceException e) {
			e.printStackTrace();
		} catch (NVIOTClientException e) {
			e.printStackTrace();
		}

	}

	private void updateUnits() {

		try {
			// Sends the request built by ph.actionGet(null) for this device; failures are only
			// printed, and the caller still goes on to read the units.
			IOTClient.updateDeviceUnits(deviceID, ph.actionGet(null));
		} catch (NVIOTUserAuthFailedException e) {
			e.printStackTrace();
		} catch (NVIOTServiceException e) {
			e.printStackTrace();
		} catch (NVIOTClientException e) {
			e.printStackTrace();
		}
	}

	private DeviceUnits getDeviceUnits() {
		// A fresh PIRHandler replaces ph before the request, so ph is non-null after the first
		// call even when the fetch fails and null is returned.
		ph = new PIRHandler();
		try {
			return IOTClient.getDevice(deviceID);
		} catch (NVIOTUserAuthFailedException e) {
			e.printStackTrace();
		} catch (NVIOTServiceException e) {
			e.printStackTrace();
		} catch (NVIOTClientException e) {
			e.printStackTrace();
		}
		return null;
	}

	private final class GetDeviceUnitsTask extends
			AsyncTask<Boolean, Void, DeviceUnits> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Touching outside cannot dismiss this dialog; the end of onPostExecute dismisses it
			// whether or not data came back.
			pd = new ProgressDialog(mainActivity);
			pd.setMessage("Loading.");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected DeviceUnits doInBackground(Boolean... params) {
			// params[0] is true only for the refresh button: updateUnits runs first, then the
			// thread pauses 1500 ms before getDeviceUnits reads the units back.
			if (params[0]) {
				updateUnits();
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return getDeviceUnits();
		}

		@Override
		protected void onPostExecute(DeviceUnits result) {
			super.onPostExecute(result);
			// A null result means getDeviceUnits caught an exception; the widgets keep their
			// current values.
			if (null == result) {
				Toast.makeText(mainActivity, "Fail to get data",
						Toast.LENGTH_LONG).show();
				Log.e(TAG, "Fail to get data");
			} else {
				List<UnitObj> u = result.getUnits();
				ph.setUnits(u);

				AlarmBody alarm = ph.getAlarm();
				if (null != alarm) {
					Log.i(TAG, "alarm is on ?" + alarm.on);
				} else {
					Log.e(TAG, "alarm == null");
				}

				IndicatorBody beep = ph.getBeep();
				if (null != beep) {
					Log.i(TAG, "beep status: " + beep.status);

					// Worked case: beepTB unchecked gives flag 0, and a device status of 1
					// differs, so invokeFromUser becomes false; setChecked(true) then fires the
					// listener, which only resets the flag. With status 0 the checked state does
					// not change, no callback fires and the flag stays true.
					int flag = beepTB.isChecked() ? 1 : 0;
					invokeFromUser = beep.status == flag;
					beepTB.setChecked(beep.status != 0);

				} else {
					Log.e(TAG, "beep is null");
				}

				IndicatorBody tone = ph.getTone();
				if (null != tone) {
					Log.i(TAG, "tone status: " + tone.status);

					int flag = toneTB.isChecked() ? 1 : 0;
					invokeFromUser = tone.status == flag;
					toneTB.setChecked(tone.status != 0);

				} else {
					Log.e(TAG, "tone is null");
				}

				IndicatorBody led2 = ph.getLED2();
				if (null != led2) {
					Log.i(TAG, "led2 status: " + led2.status);

					int flag = led2TB.isChecked() ? 1 : 0;
					invokeFromUser = led2.status == flag;
					led2TB.setChecked(led2.status != 0);

				} else {
					Log.e(TAG, "led2 is null");
				}

				WorkModeBody workMode = ph.getWorkMode();
				if (workMode != null) {
					Log.i(TAG, "workMode " + workMode.workMode);
					int flag = workmodeTB.isChecked() ? 1 : 0;
					// Same 0/1 comparison as the beep toggle, made on workMode instead of status.
					invokeFromUser = workMode.workMode == flag;
					workmodeTB.setChecked(workMode.workMode != 0);

				} else {
					Log.e(TAG, "alarmTrigger == null");
				}

				IndicatorBody bell = ph.getBell();
				if (null != bell) {
					Log.i(TAG, "bell status: " + bell.status);

					// bell.status is used directly as the spinner position, so it must index an
					// entry of the bell array. The flag stays true only if that position is
					// already selected, in which case setSelection changes nothing and no callback
					// follows.
					canEnterBell = (bell.status == bellSP
							.getSelectedItemPosition());
					bellSP.setSelection(bell.status);

				} else {
					Log.e(TAG, "bell is null");
				}

				IndicatorBody led1 = ph.getLED1();
				if (null != led1) {
					Log.i(TAG, "led1 status: " + led1.status);

					canEnterLED1 = (led1.status == led1SP
							.getSelectedItemPosition());
					led1SP.setSelection(led1.status);

				} else {
					Log.e(TAG, "led1 is null");
				}

				// The alarm trigger, battery and battery trigger are read only for logging; no
				// widget shows them.
				TriggerBody alarmTrigger = ph.getAlarmTrigger();
				if (null != alarmTrigger) {
				} else {
					Log.e(TAG, "alarmTrigger == null");
				}

				BatteryBody battery = ph.getBattery();
				if (null != battery) {
					Log.i(TAG, "battery: " + battery.battery);
				} else {
					Log.e(TAG, "battery is null");
				}

				TriggerBody batteryTrigger = ph.getBatteryTrigger();
				if (null != batteryTrigger) {
				} else {
					Log.e(TAG, "batteryTrigger is null");
				}
			}

			// Runs after both branches, so the loading dialog closes on success and on failure.
			pd.dismiss();
		}
	}

	private final class SetUnitStatusTask extends AsyncTask<String, Void, Void> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(mainActivity);
			pd.setMessage(getString(R.string.msg_loading));
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the unit tag and params[1] the status passed to execute.
			setUnitStatus(params[0], Integer.parseInt(params[1]));

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Closes the dialog whether or not the write succeeded, since setUnitStatus catches
			// its own exceptions.
			pd.dismiss();
		}
	}
}

/*
 * Keeps the latest unit bodies of a PIR sensor, keyed by tag, and builds the action lists that
 * NVIOTClient.updateDeviceUnits sends. setUnits must be called first to fill the map. Each getter
 * then parses the stored body for its fixed tag into a typed body, or returns null when that unit
 * was not reported. actionSet and actionGet each return a one-message list of DeviceMessageUnit.
 */
package com.melsatra.iot.products.handler;

import com.melsatra.iot.common.device.units.DeviceMessageUnit;
import com.melsatra.iot.common.device.units.impl.AlarmBody;
import com.melsatra.iot.common.device.units.impl.BatteryBody;
import com.melsatra.iot.common.device.units.impl.IndicatorBody;
import com.melsatra.iot.common.device.units.impl.TriggerBody;
import com.melsatra.iot.common.device.units.impl.WorkModeBody;
import com.melsatra.iot.common.model.device.UnitObj;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the units of a PIR sensor by tag and builds the actions sent to it.
 */
public class PIRHandler {
	/**
	 * Tags are "type:index": type 16 is the alarm, 17 the indicators, 18 the work mode, 19 the
	 * battery and 20 the triggers.
	 */
	public static final String TAG_ALARM = "16:0";
	public static final String TAG_BELL = "17:0";
	public static final String TAG_BEEP = "17:1";
	public static final String TAG_TONE = "17:2";
	public static final String TAG_LED1 = "17:3";
	public static final String TAG_LED2 = "17:4";
	public static final String TAG_WORK_MODE = "18:0";
	public static final String TAG_BATTERY = "19:0";
	public static final String TAG_ALARM_TRIGGER = "20:0";
	public static final String TAG_BATTERY_TRIGGER = "20:1";

	/**
	 * Raw JSON bodies by tag, replaced as a whole by each setUnits call; the getters parse them
	 * again on every call.
	 */
	private final Map<String, JSONObject> bodies = new HashMap<String, JSONObject>();

	public void setUnits(List<UnitObj> units) {
		// Clearing first means that units missing from the new list read as null instead of
		// keeping older values.
		bodies.clear();
		if (units == null) {
			return;
		}
		for (UnitObj u : units) {
			// Units with no tag or no body are skipped, and a later unit with the same tag
			// overwrites an earlier one.
			if (u.tag != null && u.body != null) {
				bodies.put(u.tag, u.body);
			}
		}
	}

	/**
	 * Sets one unit. The status is carried in the body of that unit's type: the work mode unit
	 * takes it as its work mode.
	 */
	public List<DeviceMessageUnit> actionSet(String tag, IndicatorBody body) {
		JSONObject json;
		// Any tag of type 18 gets a WorkModeBody; e.g. tag "18:0" with status 2 sends
		// {"workMode":2}, while "17:1" with status 2 sends {"status":2}.
		if (tag.startsWith("18:")) {
			WorkModeBody w = new WorkModeBody();
			w.workMode = body.status;
			json = w.toJSON();
		} else {
			json = body.toJSON();
		}
		List<DeviceMessageUnit> action = new ArrayList<DeviceMessageUnit>();
		action.add(new DeviceMessageUnit(tag, DeviceMessageUnit.ACTION_SET, json));
		return action;
	}

	/**
	 * Asks the device to report all of its units (the screen passes null).
	 */
	public List<DeviceMessageUnit> actionGet(List<String> tags) {
		List<DeviceMessageUnit> action = new ArrayList<DeviceMessageUnit>();
		action.add(new DeviceMessageUnit(null, DeviceMessageUnit.ACTION_GET, null));
		return action;
	}

	/**
	 * Shared lookup for the five indicator tags; returns null when setUnits did not receive that
	 * tag.
	 */
	private IndicatorBody indicator(String tag) {
		JSONObject o = bodies.get(tag);
		return o == null ? null : IndicatorBody.fromJSON(o);
	}

	/**
	 * Shared lookup for the two trigger tags; returns null when that unit is absent.
	 */
	private TriggerBody trigger(String tag) {
		JSONObject o = bodies.get(tag);
		return o == null ? null : TriggerBody.fromJSON(o);
	}

	public AlarmBody getAlarm() {
		JSONObject o = bodies.get(TAG_ALARM);
		return o == null ? null : AlarmBody.fromJSON(o);
	}

	public IndicatorBody getBell() {
		return indicator(TAG_BELL);
	}

	public IndicatorBody getBeep() {
		return indicator(TAG_BEEP);
	}

	public IndicatorBody getTone() {
		return indicator(TAG_TONE);
	}

	public IndicatorBody getLED1() {
		return indicator(TAG_LED1);
	}

	public IndicatorBody getLED2() {
		return indicator(TAG_LED2);
	}

	public WorkModeBody getWorkMode() {
		JSONObject o = bodies.get(TAG_WORK_MODE);
		return o == null ? null : WorkModeBody.fromJSON(o);
	}

	public BatteryBody getBattery() {
		JSONObject o = bodies.get(TAG_BATTERY);
		return o == null ? null : BatteryBody.fromJSON(o);
	}

	public TriggerBody getAlarmTrigger() {
		return trigger(TAG_ALARM_TRIGGER);
	}

	public TriggerBody getBatteryTrigger() {
		return trigger(TAG_BATTERY_TRIGGER);
	}
}

package com.melsatra.iot.common.device.units.impl;

import com.melsatra.iot.common.device.units.DeviceMessageUnit;

import org.json.JSONObject;

/**
 * Body of a trigger unit (type 20): the last device message that set the trigger off.
 */
public class TriggerBody {
	public DeviceMessageUnit unit;

	public static TriggerBody fromJSON(JSONObject o) {
		TriggerBody b = new TriggerBody();
		JSONObject u = o.optJSONObject("unit");
		b.unit = u == null ? null : DeviceMessageUnit.fromJSON(u);
		return b;
	}
}

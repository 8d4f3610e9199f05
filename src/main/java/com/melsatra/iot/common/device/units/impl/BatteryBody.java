package com.melsatra.iot.common.device.units.impl;

import org.json.JSONObject;

/**
 * Body of the battery unit (type 19): the charge left in percent.
 */
public class BatteryBody {
	public int battery;

	public static BatteryBody fromJSON(JSONObject o) {
		BatteryBody b = new BatteryBody();
		b.battery = o.optInt("battery");
		return b;
	}
}

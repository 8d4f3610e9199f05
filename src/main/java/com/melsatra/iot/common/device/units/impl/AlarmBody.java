package com.melsatra.iot.common.device.units.impl;

import org.json.JSONObject;

/**
 * Body of the alarm unit (type 16): on is 1 while the sensor is alarmed.
 */
public class AlarmBody {
	public int on;

	public static AlarmBody fromJSON(JSONObject o) {
		AlarmBody b = new AlarmBody();
		b.on = o.optInt("on");
		return b;
	}
}

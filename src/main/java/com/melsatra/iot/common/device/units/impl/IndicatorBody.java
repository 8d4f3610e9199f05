package com.melsatra.iot.common.device.units.impl;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Body of an indicator unit (type 17: bell, beep, tone, LEDs): 0 is off, other values are on
 * or the chosen mode.
 */
public class IndicatorBody {
	public int status;

	public JSONObject toJSON() {
		return new JSONObject(Collections.singletonMap("status", status));
	}

	public static IndicatorBody fromJSON(JSONObject o) {
		IndicatorBody b = new IndicatorBody();
		b.status = o.optInt("status");
		return b;
	}
}

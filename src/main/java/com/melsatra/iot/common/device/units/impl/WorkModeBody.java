/*
 * JSON body of the work mode unit: fromJSON reads workMode, taking 0 when it is absent, and toJSON
 * writes it back as a one-field object.
 */
package com.melsatra.iot.common.device.units.impl;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Body of the work mode unit (type 18).
 */
public class WorkModeBody {
	public int workMode;

	public JSONObject toJSON() {
		return new JSONObject(Collections.singletonMap("workMode", workMode));
	}

	public static WorkModeBody fromJSON(JSONObject o) {
		WorkModeBody b = new WorkModeBody();
		b.workMode = o.optInt("workMode");
		return b;
	}
}

package com.melsatra.iot.common.device.units;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message about one unit of a device: an action sent to the device ("set", "get") or what the
 * device reported ("report"). A get without a tag asks for every unit.
 */
public class DeviceMessageUnit {
	public static final String ACTION_SET = "set";
	public static final String ACTION_GET = "get";

	public String tag;
	public String action;
	public JSONObject body;
	public long time;

	public DeviceMessageUnit() {
	}

	public DeviceMessageUnit(String tag, String action, JSONObject body) {
		this.tag = tag;
		this.action = action;
		this.body = body;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		o.putOpt("tag", tag);
		o.put("action", action);
		o.putOpt("body", body);
		o.put("time", time);
		return o;
	}

	public static DeviceMessageUnit fromJSON(JSONObject o) {
		DeviceMessageUnit m = new DeviceMessageUnit(o.optString("tag", null), o.optString("action", null),
				o.optJSONObject("body"));
		m.time = o.optLong("time");
		return m;
	}
}

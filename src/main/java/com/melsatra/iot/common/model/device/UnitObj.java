package com.melsatra.iot.common.model.device;

import org.json.JSONObject;

/**
 * One unit of a device as the IOT cloud holds it. The tag is "type:index", e.g. "17:1"; time is
 * when the device last reported it (ms).
 */
public class UnitObj {
	public String tag;
	public JSONObject body;
	public long time;

	public static UnitObj fromJSON(JSONObject o) {
		UnitObj u = new UnitObj();
		u.tag = o.optString("tag", null);
		u.body = o.optJSONObject("body");
		u.time = o.optLong("time");
		return u;
	}
}

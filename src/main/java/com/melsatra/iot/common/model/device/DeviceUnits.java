/*
 * Holds a device id and a mutable list of its units, which callers fill through getUnits.
 */
package com.melsatra.iot.common.model.device;

import java.util.ArrayList;
import java.util.List;

/**
 * The units of one device.
 */
public class DeviceUnits {
	private String deviceID;
	private List<UnitObj> units = new ArrayList<UnitObj>();

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public List<UnitObj> getUnits() {
		return units;
	}
}

package com.melsatra.iot.common.model;

import java.util.Locale;

/**
 * The IOT cloud regions. Each has its own endpoint (NVAppConfig.getIOTUrl(name())).
 */
public enum NVRegion {
	US, EU, ASIA;

	public static final NVRegion DEFAULT = US;

	/**
	 * Takes a region name ("EU") or a server address whose host starts with one
	 * ("eu.example.com:8000"). Anything else, an IP address included, is the default region.
	 */
	public static NVRegion fromName(String name) {
		if (name == null) {
			return DEFAULT;
		}
		String label = name.trim();
		int end = label.indexOf('.');
		if (end < 0) {
			end = label.indexOf(':');
		}
		if (end >= 0) {
			label = label.substring(0, end);
		}
		for (NVRegion region : values()) {
			if (region.name().equals(label.toUpperCase(Locale.US))) {
				return region;
			}
		}
		return DEFAULT;
	}
}

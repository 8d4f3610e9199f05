package com.melsatra.iot.client.exception;

/**
 * The IOT cloud rejected the user's credentials.
 */
public class NVIOTUserAuthFailedException extends NVIOTClientException {
	private static final long serialVersionUID = 1L;

	public NVIOTUserAuthFailedException(String message) {
		super(message);
	}
}

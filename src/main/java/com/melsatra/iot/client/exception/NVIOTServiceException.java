package com.melsatra.iot.client.exception;

/**
 * The IOT cloud answered with an error.
 */
public class NVIOTServiceException extends NVIOTClientException {
	private static final long serialVersionUID = 1L;

	public NVIOTServiceException(String message) {
		super(message);
	}
}

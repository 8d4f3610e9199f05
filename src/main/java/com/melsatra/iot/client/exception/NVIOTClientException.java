package com.melsatra.iot.client.exception;

/**
 * The IOT cloud could not be reached or its answer could not be read.
 */
public class NVIOTClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public NVIOTClientException(String message) {
		super(message);
	}

	public NVIOTClientException(String message, Throwable cause) {
		super(message, cause);
	}
}

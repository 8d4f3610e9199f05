/*
 * Sends signed JSON requests to one IOT cloud endpoint and turns the answers into device units or
 * exceptions. getDevice and updateDeviceUnits each build a path and an optional body, and both go
 * through request. request signs the call with the key manager, sends it, and maps the HTTP status
 * and JSON answer to a result or to one of the three client exception types. The base URL, product
 * key and key manager are fixed at construction and shared by every call.
 */
package com.melsatra.iot.client;

import com.melsatra.iot.client.exception.NVIOTClientException;
import com.melsatra.iot.client.exception.NVIOTServiceException;
import com.melsatra.iot.client.exception.NVIOTUserAuthFailedException;
import com.melsatra.iot.common.device.units.DeviceMessageUnit;
import com.melsatra.iot.common.model.device.DeviceUnits;
import com.melsatra.iot.common.model.device.UnitObj;
import com.melsatra.misc.NVIOTClientKeyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Talks JSON over HTTP to the IOT cloud of one region. Every request carries the product key and
 * the user's name, a time and a signature of method, path, time and body made by the key manager.
 */
public class NVIOTClient {
	private static final int TIMEOUT = 10000;

	private final String baseUrl;
	private final String productKey;
	private final NVIOTClientKeyManager keyManager;

	NVIOTClient(String baseUrl, String productKey, NVIOTClientKeyManager keyManager) {
		// Drops one trailing slash so that baseUrl plus a path starting with '/' has no double
		// slash; e.g. a base ending "cloud/" becomes one ending "cloud".
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		this.productKey = productKey;
		this.keyManager = keyManager;
	}

	/** The units of the device as the cloud last had them reported. */
	public DeviceUnits getDevice(String id) throws NVIOTUserAuthFailedException,
			NVIOTServiceException, NVIOTClientException {
		JSONObject answer = request("GET", "/devices/" + id + "/units", null);
		DeviceUnits units = new DeviceUnits();
		// Falls back to the requested id when the answer carries no deviceID.
		units.setDeviceID(answer.optString("deviceID", id));
		JSONArray array = answer.optJSONArray("units");
		// A missing units array leaves the list empty instead of failing.
		for (int i = 0; array != null && i < array.length(); i++) {
			units.getUnits().add(UnitObj.fromJSON(array.optJSONObject(i)));
		}
		return units;
	}

	/** Sends an action (set or get messages) to the device through the cloud. */
	public void updateDeviceUnits(String id, List<DeviceMessageUnit> action)
			throws NVIOTUserAuthFailedException, NVIOTServiceException, NVIOTClientException {
		String body;
		try {
			JSONArray messages = new JSONArray();
			for (DeviceMessageUnit m : action) {
				messages.put(m.toJSON());
			}
			body = new JSONObject().put("messages", messages).toString();
		} catch (JSONException e) {
			throw new NVIOTClientException("cannot write the action", e);
		}
		request("POST", "/devices/" + id + "/units", body);
	}

	private JSONObject request(String method, String path, String body) throws NVIOTUserAuthFailedException,
			NVIOTServiceException, NVIOTClientException {
		// The same time string goes into both the header and the signed text, so the two must come
		// from this single value.
		String time = String.valueOf(System.currentTimeMillis());
		int code;
		String text;
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setRequestMethod(method);
			c.setRequestProperty("X-NV-Product", productKey);
			c.setRequestProperty("X-NV-User", keyManager.getUsername());
			c.setRequestProperty("X-NV-Time", time);
			// The signed text is method, path, time and body joined by newlines, with an empty
			// body for GET; e.g. a GET of /devices/7/units at time 1000 signs
			// "GET\n/devices/7/units\n1000\n".
			c.setRequestProperty("X-NV-Signature", keyManager.sign(method + "\n" + path + "\n" + time + "\n"
					+ (body == null ? "" : body)));
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = c.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			code = c.getResponseCode();
			// Statuses of 400 and up carry their text on the error stream, which may be null; read
			// turns null into an empty string.
			text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
		} catch (IOException e) {
			throw new NVIOTClientException("cannot reach the IOT cloud at " + baseUrl, e);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
		JSONObject answer;
		try {
			answer = new JSONObject(text);
		} catch (JSONException e) {
			// An error status whose body is not JSON, an empty error stream included, is still
			// reported as a service error with its status.
			if (code >= 400) {
				throw new NVIOTServiceException("HTTP " + code);
			}
			throw new NVIOTClientException("unreadable answer", e);
		}
		// 401 is checked before the general 400-and-up case so that rejected credentials get their
		// own exception type.
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new NVIOTUserAuthFailedException(answer.optString("message", "HTTP " + code));
		}
		if (code >= 400) {
			throw new NVIOTServiceException(answer.optString("message", "HTTP " + code));
		}
		return answer;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Copies the stream in 4096-byte chunks until read returns no more bytes.
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}

/*
 * Gives each web API call a typed method, and all of them go through one private call. That method
 * builds the JSON envelope, posts it, and turns the answer into a response object, null, or an
 * NVAPIException. The stored credential is read from the key manager on every call; login alone
 * passes its own. Gson maps the request and response objects, while org.json handles the envelope.
 * post does the HTTP exchange on the calling thread and returns the raw body.
 */
package com.melsatra.clientj.webapi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.melsatra.app.NVAppConfig;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIAddDeviceRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIAddUserPNSInfoRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIChangePasswordRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteDeviceEventsRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteUserPNSInfoRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceEventsRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceIDRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceOpenInfoRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceSharesRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPILoginRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIRemoveDeviceRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIRenameDeviceRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIShareDeviceRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIUnshareDeviceRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetClientUpdateResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceEventsResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceIDResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceOpenInfoResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceSharesResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDevicesResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetS3CredentialResponse;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The web API. Each call POSTs {ucid, udid, username, passhash, request} as JSON to
 * &lt;web API URL&gt;/api/&lt;call&gt; and reads back {code, response}; a code other than SUCCESS
 * is thrown as an NVAPIException, and so is a server that cannot be reached (NETWORK_ERROR).
 */
public class NVRestClient {
    /**
     * Both values are milliseconds and go to HttpURLConnection in post. Running out throws an
     * IOException, which call reports as NETWORK_ERROR.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT    = 15000;
    /** Maps the request and response objects to and from JSON by field name. */
    private static final Gson GSON = new Gson();

    /**
     * May be null; calls then go out without username and passhash.
     */
    private final NVKeyManager keyManager;
    private final String       ucid;
    private final String       udid;

    /**
     * Package-private, so clients come from NVRestFactory.init, which keeps the same key manager.
     */
    NVRestClient(NVKeyManager keyManager, String ucid, String udid) {
        this.keyManager = keyManager;
        this.ucid = ucid;
        this.udid = udid;
    }

    /** Checks a username and password hash; the credential of the request is used, not the stored one. */
    public void login(NVRestAPILoginRequest request) throws NVAPIException {
        // Any answer but SUCCESS throws, so a normal return means the server accepted the pair;
        // nothing is stored here.
        call("login", request, new NVUserCredential(request.username, request.passhash), null);
    }

    public NVRestAPIGetDevicesResponse getDevices(NVRestAPIGetDevicesRequest request) throws NVAPIException {
        return call("getDevices", request, NVRestAPIGetDevicesResponse.class);
    }

    /** Removes an owned device from its owner, or a shared one from the user's shares. */
    public void removeDevice(NVRestAPIRemoveDeviceRequest request) throws NVAPIException {
        call("removeDevice", request, null);
    }

    public NVRestAPIGetDeviceIDResponse getDeviceID(NVRestAPIGetDeviceIDRequest request) throws NVAPIException {
        return call("getDeviceID", request, NVRestAPIGetDeviceIDResponse.class);
    }

    public NVRestAPIGetDeviceOpenInfoResponse getDeviceOpenInfo(NVRestAPIGetDeviceOpenInfoRequest request) throws NVAPIException {
        return call("getDeviceOpenInfo", request, NVRestAPIGetDeviceOpenInfoResponse.class);
    }

    public void addDevice(NVRestAPIAddDeviceRequest request) throws NVAPIException {
        call("addDevice", request, null);
    }

    public NVRestAPIGetClientUpdateResponse getClientUpdate() throws NVAPIException {
        // Sends an empty request object, but the stored credential still goes along when there is
        // one.
        return call("getClientUpdate", null, NVRestAPIGetClientUpdateResponse.class);
    }

    public void deleteUserPNSInfo(NVRestAPIDeleteUserPNSInfoRequest request) throws NVAPIException {
        call("deleteUserPNSInfo", request, null);
    }

    public void addUserPNSInfo(NVRestAPIAddUserPNSInfoRequest request) throws NVAPIException {
        call("addUserPNSInfo", request, null);
    }

    public void changePassword(NVRestAPIChangePasswordRequest request) throws NVAPIException {
        call("changePassword", request, null);
    }

    public void renameDevice(NVRestAPIRenameDeviceRequest request) throws NVAPIException {
        call("renameDevice", request, null);
    }

    public NVRestAPIGetDeviceSharesResponse getDeviceShares(NVRestAPIGetDeviceSharesRequest request) throws NVAPIException {
        return call("getDeviceShares", request, NVRestAPIGetDeviceSharesResponse.class);
    }

    public void shareDevice(NVRestAPIShareDeviceRequest request) throws NVAPIException {
        call("shareDevice", request, null);
    }

    public void unshareDevice(NVRestAPIUnshareDeviceRequest request) throws NVAPIException {
        call("unshareDevice", request, null);
    }

    public NVRestAPIGetDeviceEventsResponse getDeviceEvents(NVRestAPIGetDeviceEventsRequest request) throws NVAPIException {
        return call("getDeviceEvents", request, NVRestAPIGetDeviceEventsResponse.class);
    }

    public void deleteDeviceEvents(NVRestAPIDeleteDeviceEventsRequest request) throws NVAPIException {
        call("deleteDeviceEvents", request, null);
    }

    public NVRestAPIGetS3CredentialResponse getS3Credential() throws NVAPIException {
        return call("getS3Credential", null, NVRestAPIGetS3CredentialResponse.class);
    }

    /**
     * Loads the credential again on every call, so one saved between calls is used by the next
     * call.
     */
    private <T> T call(String name, Object request, Class<T> responseType) throws NVAPIException {
        return call(name, request, keyManager == null ? null : keyManager.loadUserCredential(), responseType);
    }

    /**
     * Example: getDevices with a stored credential posts {ucid, udid, username, passhash,
     * request:{"type":"owned","version":"v1"}} to the web API URL plus /api/getDevices. An answer
     * of {"code":"SUCCESS","response":{"devices":[...]}} then yields an
     * NVRestAPIGetDevicesResponse.
     */
    private <T> T call(String name, Object request, NVUserCredential credential, Class<T> responseType) throws NVAPIException {
        JSONObject answer;
        try {
            JSONObject body = new JSONObject();
            body.put("ucid", ucid);
            body.put("udid", udid);
            if (credential != null) {
                body.put("username", credential.username);
                body.put("passhash", credential.passhash);
            }
            // The Gson text is parsed again so that request nests as an object, not as a quoted
            // string. Gson leaves out null fields by default, so a null field is absent from the
            // request.
            body.put("request", new JSONObject(request == null ? "{}" : GSON.toJson(request)));
            // A JSONException here means the returned body was not a JSON object; it becomes
            // SERVER_ERROR.
            answer = new JSONObject(post(NVAppConfig.getWebApiUrl() + "/api/" + name, body.toString()));
        } catch (IOException e) {
            // Covers unreachable hosts, timeouts, and an HTTP error status with no body.
            throw new NVAPIException(NVRestAPIReturnErrorCode.NETWORK_ERROR, e);
        } catch (JSONException e) {
            throw new NVAPIException(NVRestAPIReturnErrorCode.SERVER_ERROR, e);
        }
        NVRestAPIReturnErrorCode code;
        try {
            // A missing or unknown code name makes valueOf throw. The match is case-sensitive, so
            // "Success" also ends as SERVER_ERROR.
            code = NVRestAPIReturnErrorCode.valueOf(answer.optString("code"));
        } catch (IllegalArgumentException e) {
            throw new NVAPIException(NVRestAPIReturnErrorCode.SERVER_ERROR, e);
        }
        // A server code such as DEVICE_NOT_FOUND is thrown as it came, with no cause. This holds
        // even with an HTTP error status, because post returns the error body.
        if (code != NVRestAPIReturnErrorCode.SUCCESS) {
            throw new NVAPIException(code);
        }
        // Calls declared void pass null and ignore any response the server sent.
        if (responseType == null) {
            return null;
        }
        try {
            // A missing or non-object response parses as {}, giving an object whose fields keep
            // their defaults.
            JSONObject response = answer.optJSONObject("response");
            return GSON.fromJson(response == null ? "{}" : response.toString(), responseType);
        } catch (JsonParseException e) {
            throw new NVAPIException(NVRestAPIReturnErrorCode.SERVER_ERROR, e);
        }
    }

    /**
     * Blocks the calling thread for up to both timeouts. The status code only chooses which stream
     * is read.
     */
    private static String post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sends a Content-Length equal to the UTF-8 byte count, which differs from
            // body.length() for non-ASCII text, and streams without buffering the request.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            int status = conn.getResponseCode();
            // Statuses of 400 and above read the error stream, so a JSON error answer still
            // reaches call. getErrorStream can return null when there is no body.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Reads until end of stream and decodes only once all bytes are in, so a multi-byte
            // UTF-8 character split across reads stays whole.
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}

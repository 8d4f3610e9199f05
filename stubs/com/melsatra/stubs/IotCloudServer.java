package com.melsatra.stubs;

/*
 * Stands in for the maker's IOT cloud (the region endpoints behind NVAppConfig.getIOTUrl) and the
 * PIR sensors connected to it. JSON over HTTP:
 *   GET  /devices/{id}/units  the units the cloud holds, as the device last reported them;
 *   POST /devices/{id}/units  {"messages":[{"tag","action":"set"|"get","body"}]}: a set is applied
 *        by the device, which reports the unit back; a get makes the device report the given unit
 *        (no tag: every unit).
 * Requests are signed with the user's password hash (X-NV-User, X-NV-Time, X-NV-Signature = hex
 * HMAC-SHA256 of "method\npath\ntime\nbody", as NVIOTClientKeyManager signs); the user must own
 * the device or have it shared. The users' hashes, owners and shares are asked of the web API
 * stand-in at each request.
 * The seed's "pir" section gives each device's units, tag (or "alarm"/"battery") to a value or a body.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.melsatra.iot.common.device.units.DeviceMessageUnit;
import com.melsatra.iot.products.handler.PIRHandler;
import com.melsatra.misc.NVIOTClientKeyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IotCloudServer {
    /** A battery report under this level sets off the battery trigger. */
    private static final int LOW_BATTERY = 20;

    private final WebApiServer accounts;
    private HttpServer server;
    /** What each sensor itself holds, tag to body. */
    private final Map<String, Map<String, JSONObject>> devices = new HashMap<>();
    /** What the cloud holds of each sensor, tag to {tag, body, time}. */
    private final Map<String, Map<String, JSONObject>> cloud = new HashMap<>();
    private final List<String> log = new ArrayList<>();

    public IotCloudServer(JSONObject seed, WebApiServer accounts) {
        this.accounts = accounts;
        JSONObject pir = seed.optJSONObject("pir");
        for (Iterator<String> ids = pir == null ? null : pir.keys(); ids != null && ids.hasNext();) {
            String id = ids.next();
            JSONObject units = pir.optJSONObject(id);
            Map<String, JSONObject> device = new TreeMap<>();
            for (Iterator<String> keys = units.keys(); keys.hasNext();) {
                String key = keys.next();
                String tag = "alarm".equals(key) ? PIRHandler.TAG_ALARM : "battery".equals(key) ? PIRHandler.TAG_BATTERY : key;
                Object v = units.opt(key);
                device.put(tag, v instanceof JSONObject ? (JSONObject) v : body(tag, ((Number) v).intValue()));
            }
            devices.put(id, device);
            cloud.put(id, new TreeMap<String, JSONObject>());
            for (String tag : device.keySet()) {
                report(id, tag, System.currentTimeMillis());
            }
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/devices/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                int code;
                JSONObject answer;
                try {
                    String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                    answer = serve(ex, body);
                    code = answer.optInt("status", 200);
                    answer.remove("status");
                } catch (JSONException e) {
                    code = 400;
                    answer = error(400, "bad request: " + e.getMessage());
                    answer.remove("status");
                }
                byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(code, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The sensor's own change (a button pressed on it, motion, the battery running down): the cloud learns it at the next report. */
    public synchronized void changeOnDevice(String deviceID, String tag, int value) {
        devices.get(deviceID).put(tag, body(tag, value));
    }

    /** The body the cloud holds for a unit, null when it holds none. */
    public synchronized JSONObject getCloudUnit(String deviceID, String tag) {
        JSONObject u = cloud.get(deviceID).get(tag);
        return u == null ? null : u.optJSONObject("body");
    }

    /** Every action message received so far, as "deviceID action tag". */
    public synchronized List<String> getActionLog() {
        return new ArrayList<>(log);
    }

    private synchronized JSONObject serve(HttpExchange ex, String body) throws JSONException {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        String[] parts = path.split("/");
        if (parts.length != 4 || !"units".equals(parts[3])) {
            return error(404, "no such resource");
        }
        String user = ex.getRequestHeaders().getFirst("X-NV-User");
        String time = ex.getRequestHeaders().getFirst("X-NV-Time");
        String sign = ex.getRequestHeaders().getFirst("X-NV-Signature");
        String hash = user == null ? null : accounts.getPasshash(user);
        if (hash == null || time == null || sign == null
                || !NVIOTClientKeyManager.getInstance(null, user, hash).sign(method + "\n" + path + "\n" + time + "\n" + body).equals(sign)) {
            return error(401, "user authentication failed");
        }
        String id = parts[2];
        if (!devices.containsKey(id)) {
            return error(404, "no such device");
        }
        if (!accounts.mayUse(Long.parseLong(id), user)) {
            return error(403, "device not owned or shared");
        }
        if ("GET".equals(method)) {
            JSONArray units = new JSONArray();
            for (JSONObject u : cloud.get(id).values()) {
                units.put(u);
            }
            return new JSONObject().put("deviceID", id).put("units", units);
        }
        if (!"POST".equals(method)) {
            return error(405, "method not allowed");
        }
        JSONArray messages = new JSONObject(body).getJSONArray("messages");
        Map<String, JSONObject> device = devices.get(id);
        // Checked whole before the device sees any of it.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String tag = m.optString("tag", null);
            String action = m.optString("action");
            if (DeviceMessageUnit.ACTION_SET.equals(action)) {
                if (tag == null || !device.containsKey(tag) || m.optJSONObject("body") == null) {
                    return error(400, "cannot set unit " + tag);
                }
                if (!tag.startsWith("17:") && !tag.startsWith("18:")) {
                    return error(400, "unit " + tag + " is read-only");
                }
            } else if (!DeviceMessageUnit.ACTION_GET.equals(action) || (tag != null && !device.containsKey(tag))) {
                return error(400, "bad message " + m);
            }
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String tag = m.optString("tag", null);
            log.add(id + " " + m.optString("action") + " " + tag);
            if (DeviceMessageUnit.ACTION_SET.equals(m.optString("action"))) {
                JSONObject set = m.getJSONObject("body");
                for (Iterator<String> k = set.keys(); k.hasNext();) {
                    String key = k.next();
                    device.get(tag).put(key, set.get(key));
                }
                report(id, tag, now);
            } else if (tag != null) {
                report(id, tag, now);
            } else {
                for (String t : device.keySet()) {
                    report(id, t, now);
                }
            }
        }
        return new JSONObject().put("deviceID", id);
    }

    /** The device reports one unit; an alarm or a low battery also sets off its trigger. */
    private void report(String id, String tag, long time) {
        try {
            JSONObject b = new JSONObject(devices.get(id).get(tag).toString());
            JSONObject unit = new JSONObject().put("tag", tag).put("body", b).put("time", time);
            cloud.get(id).put(tag, unit);
            JSONObject message = new JSONObject(unit.toString()).put("action", "report");
            if (PIRHandler.TAG_ALARM.equals(tag) && b.optInt("on") != 0) {
                cloud.get(id).put(PIRHandler.TAG_ALARM_TRIGGER, new JSONObject().put("tag", PIRHandler.TAG_ALARM_TRIGGER)
                        .put("body", new JSONObject().put("unit", message)).put("time", time));
            }
            if (PIRHandler.TAG_BATTERY.equals(tag) && b.optInt("battery") < LOW_BATTERY) {
                cloud.get(id).put(PIRHandler.TAG_BATTERY_TRIGGER, new JSONObject().put("tag", PIRHandler.TAG_BATTERY_TRIGGER)
                        .put("body", new JSONObject().put("unit", message)).put("time", time));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of a unit type holding one value. */
    private static JSONObject body(String tag, int value) {
        String field = tag.startsWith("16:") ? "on" : tag.startsWith("18:") ? "workMode"
                : tag.startsWith("19:") ? "battery" : "status";
        try {
            return new JSONObject().put(field, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int status, String message) {
        try {
            return new JSONObject().put("status", status).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}

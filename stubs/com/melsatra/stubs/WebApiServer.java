/*
 * Stands in for the maker's cloud web API (accounts, devices, shares, push registrations, motion
 * events, temporary S3 keys, client updates) and for its web pages (partners, download).
 * JSON over HTTP: POST /api/<call> with {ucid, udid, username, passhash, request}, answered with
 * {code, response}. The state comes from the seed and changes with the calls.
 */
package com.melsatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.melsatra.clientj.webapi.NVPasshash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebApiServer {
    /** Motion events made for each camera at start, one every EVENT_STEP ms back from then. */
    private static final int  EVENTS_PER_CAMERA = 5;
    private static final long EVENT_STEP = 10 * 60 * 1000L;
    private static final long S3_KEY_LIFETIME = 60 * 60 * 1000L;

    private static class Device {
        long id;
        String serial, name, owner, key, firmware, newestFirmware;
        boolean online;
        Boolean sdcard, light, flip, audio;
        final Set<String> sharedWith = new LinkedHashSet<String>();
        final List<JSONObject> events = new ArrayList<JSONObject>();
    }

    /** An answer that is not SUCCESS. */
    private static class Refusal extends Exception {
        final String code;

        Refusal(String code) {
            super(code);
            this.code = code;
        }
    }

    private final String appServerAddr;
    private final int requestedPort;
    private final Map<String, String> passhashes = new LinkedHashMap<String, String>();
    private final Map<String, Map<String, String>> pushRegistrations = new LinkedHashMap<String, Map<String, String>>();
    private final Map<Long, Device> devices = new LinkedHashMap<Long, Device>();
    private final JSONObject clientVersion;
    private final SecureRandom random = new SecureRandom();
    private int nextEventID = 1;
    private HttpServer server;
    private ExecutorService executor;

    /** appServerAddr: "host:port" of the app server, given to every device as its serverAddr. */
    public WebApiServer(JSONObject seed, String appServerAddr) throws JSONException {
        this(seed, appServerAddr, 0);
    }

    public WebApiServer(JSONObject seed, String appServerAddr, int port) throws JSONException {
        this.appServerAddr = appServerAddr;
        this.requestedPort = port;
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            passhashes.put(u.getString("username"), NVPasshash.of(u.getString("password")));
        }
        long now = System.currentTimeMillis();
        JSONArray list = seed.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            Device dev = new Device();
            dev.id = d.getLong("deviceID");
            dev.serial = d.getString("serialNumber");
            dev.name = d.optString("deviceName", dev.serial);
            dev.owner = d.isNull("owner") ? null : d.optString("owner", null);
            dev.key = d.optString("key", null);
            dev.firmware = d.optString("firmware", null);
            dev.newestFirmware = d.optString("newestFirmware", dev.firmware);
            dev.online = d.optBoolean("online", false);
            dev.sdcard = d.has("sdcard") ? d.getBoolean("sdcard") : null;
            dev.light = d.has("light") ? d.getBoolean("light") : null;
            dev.flip = d.has("flip") ? d.getBoolean("flip") : null;
            dev.audio = d.has("audio") ? d.getBoolean("audio") : null;
            JSONArray shared = d.optJSONArray("sharedWith");
            for (int j = 0; shared != null && j < shared.length(); j++) {
                dev.sharedWith.add(shared.getString(j));
            }
            if (isCamera(dev.serial)) {
                for (int j = 0; j < EVENTS_PER_CAMERA; j++) {
                    long time = now - (j + 1) * EVENT_STEP;
                    JSONObject e = new JSONObject();
                    e.put("eventID", String.valueOf(nextEventID++));
                    e.put("deviceID", dev.id);
                    e.put("time", time);
                    e.put("param", dev.serial + "_" + time);
                    dev.events.add(e);
                }
            }
            devices.put(dev.id, dev);
        }
        clientVersion = seed.optJSONObject("clientVersion");
    }

    /** Smart devices (serial 20xx) and sockets (0300) record no motion events. */
    private static boolean isCamera(String serial) {
        return !serial.startsWith("20") && !serial.startsWith("0300");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "WebApiServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/api/", this::handleApi);
        server.createContext("/partners.html", ex -> sendPage(ex, "Partners", partnersBody()));
        server.createContext("/download.html", ex -> sendPage(ex, "Download", downloadBody()));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's web API setting (nv.webapi.url) takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
        }
    }

    /**
     * The motion events of every camera, newest first per device (eventID, deviceID, serialNumber,
     * time, param): the S3 stand-in holds an image "param.jpg" for each.
     */
    public synchronized JSONArray getEvents() throws JSONException {
        JSONArray all = new JSONArray();
        for (Device d : devices.values()) {
            for (JSONObject e : d.events) {
                all.put(new JSONObject(e.toString()).put("serialNumber", d.serial));
            }
        }
        return all;
    }

    private void handleApi(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            try {
                if (!"POST".equals(ex.getRequestMethod())) {
                    throw new Refusal("INVALID_PARAMETER");
                }
                String call = ex.getRequestURI().getPath().substring("/api/".length());
                JSONObject body = new JSONObject(readAll(ex.getRequestBody()));
                JSONObject request = body.optJSONObject("request");
                JSONObject response = answer(call, body, request == null ? new JSONObject() : request);
                answer.put("code", "SUCCESS");
                if (response != null) {
                    answer.put("response", response);
                }
            } catch (Refusal r) {
                answer.put("code", r.code);
            } catch (JSONException | RuntimeException e) {
                answer.put("code", "INVALID_PARAMETER");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized JSONObject answer(String call, JSONObject body, JSONObject req) throws Refusal, JSONException {
        if (call.equals("login")) {
            String username = req.optString("username");
            if (!passhashes.containsKey(username)) {
                throw new Refusal("USER_NOT_FOUND");
            }
            if (!passhashes.get(username).equals(req.optString("passhash"))) {
                throw new Refusal("CREDENTIAL_INVALID");
            }
            return null;
        }
        if (call.equals("getClientUpdate")) {
            return new JSONObject().put("clientVersion", clientVersion);
        }
        if (call.equals("getDeviceOpenInfo")) {
            Device d = device(req);
            return new JSONObject().put("currentFirmware", d.firmware).put("newestFirmware", d.newestFirmware)
                    .put("online", d.online);
        }
        String user = body.optString("username");
        String stored = passhashes.get(user);
        if (stored == null || !stored.equals(body.optString("passhash"))) {
            throw new Refusal("CREDENTIAL_INVALID");
        }
        Device d;
        switch (call) {
            case "getDevices": {
                boolean owned = "owned".equals(req.optString("type"));
                JSONArray list = new JSONArray();
                for (Device dev : devices.values()) {
                    if (owned ? user.equals(dev.owner) : dev.sharedWith.contains(user)) {
                        list.put(node(dev));
                    }
                }
                return new JSONObject().put("devices", list);
            }
            case "getDeviceID":
                for (Device dev : devices.values()) {
                    if (dev.serial.equals(req.optString("serialNumber"))) {
                        return new JSONObject().put("deviceID", dev.id);
                    }
                }
                throw new Refusal("DEVICE_NOT_FOUND");
            case "addDevice": {
                d = null;
                for (Device dev : devices.values()) {
                    if (dev.serial.equals(req.optString("serialNumber"))) {
                        d = dev;
                    }
                }
                if (d == null) {
                    throw new Refusal("DEVICE_NOT_FOUND");
                }
                if (d.owner != null) {
                    throw new Refusal("DEVICE_ALREADY_ADDED");
                }
                d.name = name(req);
                d.owner = user;
                return null;
            }
            case "removeDevice":
                d = device(req);
                if (user.equals(d.owner)) {
                    d.owner = null;
                    d.sharedWith.clear();
                } else if (!d.sharedWith.remove(user)) {
                    throw new Refusal("DEVICE_NOT_OWNED");
                }
                return null;
            case "renameDevice":
                d = owned(req, user);
                d.name = name(req);
                return null;
            case "getDeviceShares":
                d = owned(req, user);
                return new JSONObject().put("usernames", new JSONArray(d.sharedWith));
            case "shareDevice":
            case "unshareDevice": {
                d = owned(req, user);
                String other = req.optString("username");
                if (!passhashes.containsKey(other)) {
                    throw new Refusal("USER_NOT_FOUND");
                }
                if (other.equals(user)) {
                    throw new Refusal("SHARE_TO_SELF");
                }
                if (call.equals("shareDevice") && !d.sharedWith.add(other)) {
                    throw new Refusal("SHARE_EXISTS");
                }
                if (call.equals("unshareDevice") && !d.sharedWith.remove(other)) {
                    throw new Refusal("INVALID_PARAMETER");
                }
                return null;
            }
            case "getDeviceEvents": {
                d = device(req);
                if (!mayUse(d.id, user)) {
                    throw new Refusal("DEVICE_NOT_OWNED");
                }
                int count = req.optInt("count", 0);
                if (count <= 0) {
                    throw new Refusal("INVALID_PARAMETER");
                }
                long before = req.has("beforeTime") ? req.getLong("beforeTime") : Long.MAX_VALUE;
                JSONArray page = new JSONArray();
                for (JSONObject e : d.events) {
                    if (e.getLong("time") < before && page.length() < count) {
                        page.put(e);
                    }
                }
                return new JSONObject().put("events", page);
            }
            case "deleteDeviceEvents": {
                d = owned(req, user);
                JSONArray ids = req.optJSONArray("eventIDs");
                Set<String> gone = new LinkedHashSet<String>();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    gone.add(ids.getString(i));
                }
                for (Iterator<JSONObject> it = d.events.iterator(); it.hasNext();) {
                    if (gone.contains(it.next().getString("eventID"))) {
                        it.remove();
                    }
                }
                return null;
            }
            case "addUserPNSInfo":
            case "deleteUserPNSInfo": {
                String udid = req.optString("udid", "");
                if (udid.isEmpty()) {
                    throw new Refusal("INVALID_PARAMETER");
                }
                Map<String, String> regs = pushRegistrations.get(user);
                if (regs == null) {
                    regs = new LinkedHashMap<String, String>();
                    pushRegistrations.put(user, regs);
                }
                if (call.equals("addUserPNSInfo")) {
                    regs.put(udid, req.optString("regID"));
                } else {
                    regs.remove(udid);
                }
                return null;
            }
            case "changePassword":
                if (!stored.equals(req.optString("oldPasshash"))) {
                    throw new Refusal("CREDENTIAL_INVALID");
                }
                passhashes.put(user, req.getString("newPasshash"));
                return null;
            case "getS3Credential":
                return new JSONObject().put("accessKey", randomKey(10)).put("secretKey", randomKey(20))
                        .put("sessionToken", randomKey(32)).put("expiration", System.currentTimeMillis() + S3_KEY_LIFETIME);
            default:
                throw new Refusal("INVALID_PARAMETER");
        }
    }

    /** Whether the user owns the device or has it shared: the app server and the IOT cloud ask at each request. */
    public synchronized boolean mayUse(long deviceID, String username) {
        Device d = devices.get(deviceID);
        return d != null && username != null && (username.equals(d.owner) || d.sharedWith.contains(username));
    }

    /** The user's password hash as it stands now, null for no such user. */
    public synchronized String getPasshash(String username) {
        return passhashes.get(username);
    }

    /** The registration IDs a user's devices gave for push, by UDID. */
    public synchronized Map<String, String> getPushRegistrations(String username) {
        Map<String, String> regs = pushRegistrations.get(username);
        return regs == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(regs);
    }

    private Device device(JSONObject req) throws Refusal {
        Device d = devices.get(req.optLong("deviceID", -1));
        if (d == null) {
            throw new Refusal("DEVICE_NOT_FOUND");
        }
        return d;
    }

    private Device owned(JSONObject req, String user) throws Refusal {
        Device d = device(req);
        if (!user.equals(d.owner)) {
            throw new Refusal("DEVICE_NOT_OWNED");
        }
        return d;
    }

    private static String name(JSONObject req) throws Refusal {
        String name = req.optString("deviceName", "").trim();
        if (name.isEmpty()) {
            throw new Refusal("INVALID_PARAMETER");
        }
        return name;
    }

    private JSONObject node(Device d) throws JSONException {
        JSONObject n = new JSONObject();
        n.put("deviceID", d.id).put("serialNumber", d.serial).put("deviceName", d.name).put("ownerName", d.owner)
                .put("online", d.online).put("key", d.key).put("serverAddr", appServerAddr)
                .put("currentFirmware", d.firmware).put("sdcard", d.sdcard).put("light", d.light)
                .put("flip", d.flip).put("audio", d.audio);
        return n;
    }

    private String randomKey(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }

    private synchronized String partnersBody() {
        return "<p>Cameras and sensors from our partners work with this app.</p>";
    }

    private synchronized String downloadBody() {
        String vname = clientVersion == null ? "" : clientVersion.optString("vname");
        return "<p>The newest version of the app is " + vname + ".</p>";
    }

    private static void sendPage(HttpExchange ex, String title, String body) throws IOException {
        byte[] out = ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}

/*
 * Stands in for Amazon S3, where the cameras upload the picture of each motion event.
 * Path-style HTTP: GET and DELETE /<bucket>/<key>; requests must be signed (an
 * Authorization header with the temporary keys' session token), as S3 wants. At start it holds
 * one JPEG "<param>.jpg" per motion event given, drawn from the event (its camera and its time).
 */
package com.melsatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves from memory, over a loopback HTTP server, one JPEG per motion event drawn at construction
 * and keyed by the event's param; getPort and getUrl need start to have run first.
 */
public class S3Server {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /** bucket → key → object bytes */
    private final Map<String, Map<String, byte[]>> buckets = new LinkedHashMap<String, Map<String, byte[]>>();
    private HttpServer server;

    /**
     * bucket: where the event images go; events: the motion events (serialNumber, time, param),
     * e.g. WebApiServer.getEvents().
     */
    public S3Server(String bucket, JSONArray events) throws JSONException, IOException {
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            put(bucket, e.getString("param") + ".jpg", drawEvent(e.optString("serialNumber"), e.getLong("time")));
        }
    }

    /** A scene per camera (its own colours) with a figure whose place follows the event's time. */
    private static byte[] drawEvent(String serial, long time) throws IOException {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = serial.hashCode();
        g.setColor(new Color(80 + (h & 0x7f), 80 + ((h >> 8) & 0x7f), 80 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(60, 60, 60));
        g.fillRect(0, HEIGHT * 3 / 4, WIDTH, HEIGHT / 4);
        int x = (int) ((time / 1000) % (WIDTH - 40));
        g.setColor(new Color(200, 30, 30));
        g.fillOval(x + 8, HEIGHT / 4, 24, 24);
        g.fillRect(x + 4, HEIGHT / 4 + 24, 32, HEIGHT / 2 - 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The endpoint the app's S3 setting (nv.s3.url) takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private synchronized void put(String bucket, String key, byte[] data) {
        Map<String, byte[]> objects = buckets.get(bucket);
        if (objects == null) {
            objects = new LinkedHashMap<String, byte[]>();
            buckets.put(bucket, objects);
        }
        objects.put(key, data);
    }

    public synchronized byte[] get(String bucket, String key) {
        Map<String, byte[]> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    private synchronized boolean delete(String bucket, String key) {
        Map<String, byte[]> objects = buckets.get(bucket);
        return objects != null && objects.remove(key) != null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String method = ex.getRequestMethod();
        // A bucket name alone gets 400 here, where a GET on S3 lists the bucket's keys.
        if (slash < 0 || slash == path.length() - 1) {
            error(ex, 400, "InvalidRequest", "Only objects are served: /<bucket>/<key>");
            return;
        }
        String bucket = path.substring(1, slash);
        String key = path.substring(slash + 1);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the presence of the Authorization and x-amz-security-token headers is checked here,
        // unlike S3, which verifies the signature and wants the token only with temporary
        // credentials.
        if (auth == null || ex.getRequestHeaders().getFirst("x-amz-security-token") == null) {
            error(ex, 403, "AccessDenied", "Access Denied");
            return;
        }
        if (!buckets.containsKey(bucket)) {
            error(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
            return;
        }
        switch (method) {
            case "GET": {
                byte[] data = get(bucket, key);
                if (data == null) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                // Every object goes out as image/jpeg here, where S3 returns the Content-Type
                // stored with the object.
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
                ex.close();
                return;
            }
            case "DELETE":
                // S3 answers 204 whether or not the key was there
                delete(bucket, key);
                ex.sendResponseHeaders(204, -1);
                ex.close();
                return;
            // PUT, HEAD and every other method get 405 here, though S3 serves them.
            default:
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Resource>" + ex.getRequestURI().getPath() + "</Resource><RequestId>"
                + Long.toHexString(System.nanoTime()) + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        ex.close();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

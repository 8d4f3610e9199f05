package com.melsatra.misc;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the signed-in user's name and password hash for the IOT client and signs its requests
 * with the hash, so that the hash itself never goes over the wire.
 */
public class NVIOTClientKeyManager {

    private static NVIOTClientKeyManager instance;

    private final String username;
    private final String passhash;

    private NVIOTClientKeyManager(String username, String passhash) {
        this.username = username;
        this.passhash = passhash;
    }

    /** The same instance as long as the user stays the same. */
    public static synchronized NVIOTClientKeyManager getInstance(Context ctx, String username, String passhash) {
        if (instance == null || !username.equals(instance.username) || !passhash.equals(instance.passhash)) {
            instance = new NVIOTClientKeyManager(username, passhash);
        }
        return instance;
    }

    public String getUsername() {
        return username;
    }

    /** Lower-case hex HMAC-SHA256 of data, keyed with the password hash. */
    public String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(passhash.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

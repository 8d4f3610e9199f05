package com.melsatra.stubs;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The one seed file of the stand-ins (stubs/seed.json): users, devices, PIR units and the
 * newest client version. The web API stand-in keeps the users, owners and shares as they change;
 * the app server and the IOT cloud ask it.
 */
public final class Seed {
    private Seed() {
    }

    public static JSONObject load() {
        try {
            String path = System.getProperty("nv.seed", "stubs/seed.json");
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the seed", e);
        }
    }
}

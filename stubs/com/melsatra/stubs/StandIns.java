/*
 * Starts every stand-in on loopback (free ports unless nv.*.port says otherwise)
 * and points the app's settings (the nv.* system properties NVAppConfig reads) at them:
 * the web API server, the cameras with their app and transfer servers and the LAN finder
 * responder, the IOT cloud and S3.
 */
package com.melsatra.stubs;

import org.json.JSONObject;

public class StandIns {
    public final JSONObject seed = Seed.load();
    public final CameraNetwork cameras;
    public final WebApiServer webApi;
    public final IotCloudServer iot;
    public final S3Server s3;

    private StandIns() throws Exception {
        cameras = new CameraNetwork(seed, Integer.getInteger("nv.finder.port", 0));
        cameras.start();
        webApi = new WebApiServer(seed, cameras.app.getAddress(), Integer.getInteger("nv.webapi.port", 0));
        webApi.start();
        cameras.app.setAccounts(webApi);
        iot = new IotCloudServer(seed, webApi);
        iot.start();
        s3 = new S3Server(com.melsatra.app.NVAppConfig.MC_BUCKETNAME_1, webApi.getEvents());
        s3.start();
    }

    /** Starts them all and sets the app's settings to their addresses. */
    public static StandIns start() throws Exception {
        StandIns s = new StandIns();
        System.setProperty("nv.webapi.url", s.webApi.getUrl());
        System.setProperty("nv.finder.host", "127.0.0.1");
        System.setProperty("nv.finder.port", String.valueOf(s.cameras.finder.getPort()));
        System.setProperty("nv.iot.url", "http://127.0.0.1:" + s.iot.getPort());
        System.setProperty("nv.s3.url", s.s3.getUrl());
        return s;
    }

    public void stop() throws Exception {
        s3.stop();
        iot.stop();
        webApi.stop();
        cameras.stop();
    }
}

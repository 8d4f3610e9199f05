package com.melsatra.app;

import android.os.Environment;

public class NVAppConfig {
    /**
     * Folder name under external storage; ROOT and the thumb and image paths are built from it
     * once, at class load.
     */
    private static final String APP_RES_ROOT_NAME = "archos";
    
    public static final String UCID             = "YOUR_UCID"; 
    public static final String MC_BUCKETNAME_1 = "example-capture-bucket";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    //On SD Card
    public static final String ROOT = Environment.getExternalStorageDirectory().getPath() + "/" + NVAppConfig.APP_RES_ROOT_NAME + "/";
    /**
     * Every path ends with a slash, so a file name can be appended directly.
     */
    public static final String THUMB_PATH = ROOT + "thumb/";
    public static final String IMAGE_PATH = ROOT + "image/";
    
    /**
     * Addresses the app talks to. Each is a Java system property with a default on this machine,
     * read at every call so that a test can point the app at its own servers.
     */
    public static String getWebApiUrl() {
        return System.getProperty("nv.webapi.url", "http://127.0.0.1:8080");
    }
    
    /** Where the LAN camera finder sends its discovery datagram. */
    public static String getFinderHost() {
        return System.getProperty("nv.finder.host", "127.0.0.1");
    }
    
    public static int getFinderPort() {
        return Integer.getInteger("nv.finder.port", 8629);
    }
    
    /** IOT cloud endpoint of a region, e.g. nv.iot.url.US; nv.iot.url serves every region. */
    public static String getIOTUrl(String region) {
        return System.getProperty("nv.iot.url." + region, System.getProperty("nv.iot.url", "http://127.0.0.1:8082"));
    }
    
    public static String getS3Url() {
        return System.getProperty("nv.s3.url", "http://127.0.0.1:8083");
    }
}

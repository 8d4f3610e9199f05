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
    
    
    
}

package com.melsatra.aws.android;

import android.content.SharedPreferences;

/**
 * The S3 client of the event images, with the temporary credentials kept in the given
 * preferences.
 */
public class AmazonClientManager {
    private final SharedPreferences sharedPreferences;

    public AmazonClientManager(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /** Forgets the stored credentials. */
    public void wipe() {
        sharedPreferences.edit().clear().commit();
    }
}

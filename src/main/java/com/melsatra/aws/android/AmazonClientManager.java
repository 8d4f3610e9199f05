package com.melsatra.aws.android;

import android.content.SharedPreferences;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.melsatra.app.NVAppConfig;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetS3CredentialResponse;

import java.io.File;

/**
 * The S3 client of the event images, with the temporary credentials kept in the given
 * preferences. The credentials come from the web API and are kept until they expire, so the
 * calls here go to the network and run off the UI thread.
 */
public class AmazonClientManager {
    private static final String ACCESS_KEY    = "accessKey";
    private static final String SECRET_KEY    = "secretKey";
    private static final String SESSION_TOKEN = "sessionToken";
    private static final String EXPIRATION    = "expiration";
    /** Keys this close to their expiration are renewed first. */
    private static final long   EXPIRATION_MARGIN = 60 * 1000L;

    private final SharedPreferences sharedPreferences;
    private AmazonS3Client s3Client;
    private long clientExpiration;

    public AmazonClientManager(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /** Forgets the stored credentials. */
    public synchronized void wipe() {
        sharedPreferences.edit().clear().commit();
        s3Client = null;
    }

    /** The client, made with the stored keys, or with new ones from the web API once those expire. */
    private synchronized AmazonS3Client s3() throws NVAPIException {
        long expiration = sharedPreferences.getLong(EXPIRATION, 0);
        if (expiration - EXPIRATION_MARGIN <= System.currentTimeMillis()) {
            NVRestAPIGetS3CredentialResponse c = NVRestFactory.getRestClient().getS3Credential();
            sharedPreferences.edit().putString(ACCESS_KEY, c.accessKey).putString(SECRET_KEY, c.secretKey)
                    .putString(SESSION_TOKEN, c.sessionToken).putLong(EXPIRATION, c.expiration).commit();
            expiration = c.expiration;
        }
        if (s3Client == null || clientExpiration != expiration) {
            BasicSessionCredentials credentials = new BasicSessionCredentials(sharedPreferences.getString(ACCESS_KEY, null),
                    sharedPreferences.getString(SECRET_KEY, null), sharedPreferences.getString(SESSION_TOKEN, null));
            s3Client = new AmazonS3Client(credentials, Region.getRegion(Regions.US_EAST_1));
            s3Client.setEndpoint(NVAppConfig.getS3Url());
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            clientExpiration = expiration;
        }
        return s3Client;
    }

    /** The folder of the signed-in user's event images. */
    private static String userImagePath() {
        return NVAppConfig.IMAGE_PATH + NVRestFactory.getKeyManager().loadUserCredential().username.toLowerCase() + "/";
    }

    /** Where the image of an event of the camera is kept on this device. */
    public static File getLocalImage(String serialNumber, String param) {
        return new File(userImagePath() + serialNumber + "/" + param + ".jpg");
    }

    /** Downloads the image of an event from the capture bucket to its local file. */
    public File downloadImage(String serialNumber, String param) throws NVAPIException {
        File file = getLocalImage(serialNumber, param);
        file.getParentFile().mkdirs();
        try {
            s3().getObject(new GetObjectRequest(NVAppConfig.MC_BUCKETNAME_1, param + ".jpg"), file);
        } catch (AmazonClientException e) {
            throw toAPIException(e);
        }
        return file;
    }

    /** Deletes the image of an event in the capture bucket and its local copies. */
    public void deleteImage(String param) throws NVAPIException {
        try {
            s3().deleteObject(NVAppConfig.MC_BUCKETNAME_1, param + ".jpg");
        } catch (AmazonClientException e) {
            throw toAPIException(e);
        }
        File[] cameras = new File(userImagePath()).listFiles();
        if (cameras != null) {
            for (File camera : cameras) {
                new File(camera, param + ".jpg").delete();
            }
        }
    }

    private static NVAPIException toAPIException(AmazonClientException e) {
        return new NVAPIException(e instanceof AmazonServiceException ? NVRestAPIReturnErrorCode.SERVER_ERROR
                : NVRestAPIReturnErrorCode.NETWORK_ERROR, e);
    }
}

/*
 * Static helpers shared by the screens. The validate methods return a numeric code, CODE_OK or an
 * error code, and getMessageByUtilCode turns that code into its localized text, so callers check
 * the code before showing the message. The dialog helpers build their dialogs without showing
 * them; the caller calls show. The rest read or store per-install values: the app version from the
 * package manager, a generated UDID and the AWS credential in shared preferences, and a JSON
 * configuration kept as a file in the app's files folder.
 */
package com.melsatra.android.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.exception.NVAPIException;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Android helpers of the business layer: dialogs, input validation codes and their messages,
 * app version, the device's UDID, the stored AWS credential and the saved configuration.
 */
public class NVBusinessUtilA {
    private static final String TAG = "NVBusinessUtilA";
    private static final String CONFIG_KVDB_FILE = "config.kvdb";

    /**
     * Camera ID codes run from 1 to 3 and name codes from 11 to 13; each validator returns the
     * code of the first check that fails.
     */
    public static final int CODE_OK                    = 0;
    public static final int CODE_CAMERA_ID_EMPTY       = 1;
    public static final int CODE_CAMERA_ID_LENGTH      = 2;
    public static final int CODE_CAMERA_ID_FORMAT      = 3;
    public static final int CODE_CAMERA_NAME_EMPTY     = 11;
    public static final int CODE_CAMERA_NAME_LENGTH    = 12;
    public static final int CODE_CAMERA_NAME_FORMAT    = 13;

    /** A camera ID is the ten digits printed on the camera. */
    public static final int CAMERA_ID_LENGTH = 10;
    /**
     * An empty name has its own code, so the range checked against this is 1 to 32 characters.
     */
    public static final int CAMERA_NAME_MAX_LENGTH = 32;
    /** Device IDs of phones that run as a camera start with this. */
    public static final String PHONE_CAMERA_PREFIX = "9000";

    public static int validateCameraID(String id) {
        // Checks run empty, then length, then digits, so "12ab" gives CODE_CAMERA_ID_LENGTH and
        // "12345abcde" gives CODE_CAMERA_ID_FORMAT.
        if (id == null || id.length() == 0) {
            return CODE_CAMERA_ID_EMPTY;
        }
        if (id.length() != CAMERA_ID_LENGTH) {
            return CODE_CAMERA_ID_LENGTH;
        }
        // matches tests the whole string against ASCII digits, so "0123456789" passes.
        if (!id.matches("[0-9]+")) {
            return CODE_CAMERA_ID_FORMAT;
        }
        return CODE_OK;
    }

    public static int validateCameraName(String name) {
        if (name == null || name.length() == 0) {
            return CODE_CAMERA_NAME_EMPTY;
        }
        if (name.length() > CAMERA_NAME_MAX_LENGTH) {
            return CODE_CAMERA_NAME_LENGTH;
        }
        // Allows letters and digits of any script (\p{L}, \p{N}), space, underscore, apostrophe
        // and hyphen: "Front door" passes, while "Door#1" gives CODE_CAMERA_NAME_FORMAT.
        if (!name.matches("[\\p{L}\\p{N} _'\\-]+")) {
            return CODE_CAMERA_NAME_FORMAT;
        }
        return CODE_OK;
    }

    public static String getMessageByUtilCode(int code, Context ctx) {
        switch (code) {
        case CODE_CAMERA_ID_EMPTY:
            return ctx.getString(R.string.util_err_camera_id_empty);
        case CODE_CAMERA_ID_LENGTH:
            return ctx.getString(R.string.util_err_camera_id_length);
        case CODE_CAMERA_ID_FORMAT:
            return ctx.getString(R.string.util_err_camera_id_format);
        case CODE_CAMERA_NAME_EMPTY:
            return ctx.getString(R.string.util_err_camera_name_empty);
        case CODE_CAMERA_NAME_LENGTH:
            return ctx.getString(R.string.util_err_camera_name_length);
        case CODE_CAMERA_NAME_FORMAT:
            return ctx.getString(R.string.util_err_camera_name_format);
        default:
            // CODE_OK and any unknown code map to an empty string.
            return "";
        }
    }

    /** The rr_err_&lt;code&gt; string of the code the server answered. */
    public static String getAPIReturnMessage(NVAPIException e, Context ctx) {
        // The server's code is lowercased and looked up as a string resource by name; a code ABC,
        // for example, looks for rr_err_abc.
        String name = "rr_err_" + String.valueOf(e.getReturnErrorCode()).toLowerCase();
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        // getIdentifier returns 0 when no resource has that name, and the name itself is shown
        // instead.
        return id != 0 ? ctx.getString(id) : name;
    }

    public static AlertDialog getErrorAlertDialogWithMessage(String message, Context ctx) {
        return new AlertDialog.Builder(ctx).setTitle(R.string.util_err_alert_title_str).setMessage(message)
                .setPositiveButton(R.string.util_err_alert_button_ok_str, null).create();
    }

    public static Dialog getErrorAlertDialogWithMessage(int resId, Context ctx) {
        return getErrorAlertDialogWithMessage(ctx.getString(resId), ctx);
    }

    public static Dialog getNoticeAlertDialogWithMessage(int resId, Context ctx) {
        return new AlertDialog.Builder(ctx).setMessage(resId).setPositiveButton(R.string.ok_str, null).create();
    }

    public static Dialog getInfoAlertDialogWithMessage(int resId, Context ctx) {
        return new AlertDialog.Builder(ctx).setTitle(R.string.util_info_alert_title_str).setMessage(resId)
                .setPositiveButton(R.string.ok_str, null).create();
    }

    /** A spinner that cannot be cancelled; a null message shows the loading text. */
    public static ProgressDialog getProgressDialogWithMessage(String message, Context ctx) {
        ProgressDialog pd = new ProgressDialog(ctx);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(message != null ? message : ctx.getString(R.string.pd_message_loading_str));
        // Back and touches outside are both blocked, so the caller has to dismiss it when its work
        // ends.
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        return pd;
    }

    public static String getAppVersionName(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        // An empty name and code 0 are the fallbacks when the package info cannot be read.
        return info != null ? info.versionName : "";
    }

    public static int getAppVersionCode(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            Log.e(TAG, "no package info", e);
            return null;
        }
    }

    /** A random id made on first use and kept in the preferences, so it stays per install. */
    public static synchronized String getUDID(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("nv_device", Context.MODE_PRIVATE);
        String udid = sp.getString("udid", null);
        // The method is synchronized so that two threads cannot each generate and store a
        // different id on first use.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            sp.edit().putString("udid", udid).commit();
        }
        return udid;
    }

    public static SharedPreferences getAWSCredentialSP(Context ctx) {
        return ctx.getSharedPreferences("nv_aws_credential", Context.MODE_PRIVATE);
    }

    public static boolean isPhoneCamera(String deviceID) {
        // A null ID is not a phone camera; any other ID that begins with the prefix is, for
        // example "9000123456".
        return deviceID != null && deviceID.startsWith(PHONE_CAMERA_PREFIX);
    }

    public static void saveConfigKVDB(JSONObject kvdb, Context ctx) {
        try {
            // Each save replaces the whole file with the JSON text in UTF-8; an error is only
            // logged, so callers cannot tell whether the write happened.
            FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), CONFIG_KVDB_FILE));
            out.write(kvdb.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "cannot save the configuration", e);
        }
    }

    /** The saved configuration, or an empty one when nothing was saved yet. */
    public static JSONObject loadConfigKVDB(Context ctx) {
        File file = new File(ctx.getFilesDir(), CONFIG_KVDB_FILE);
        try {
            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);
                // Reads the whole file into one buffer sized by its length, looping because one
                // read may return fewer bytes than asked.
                byte[] data = new byte[(int) file.length()];
                int n = 0;
                while (n < data.length) {
                    n += in.read(data, n, data.length - n);
                }
                in.close();
                return new JSONObject(new String(data, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the configuration", e);
        }
        // Reached when the file does not exist or reading or parsing failed, so callers always get
        // an object.
        return new JSONObject();
    }
}

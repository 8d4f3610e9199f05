/*
 * Stores a single user credential in private SharedPreferences and reads it back, as the
 * NVKeyManager implementation. saveUserCredential writes both fields in one commit.
 * loadUserCredential returns a credential only when both fields are present, and wipeAll clears
 * the whole preference file.
 */
package com.melsatra.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;

/**
 * Keeps the signed-in user's credential in the app's private preferences.
 */
public class NVClientKeyManager implements NVKeyManager {
    private static final String SP_NAME      = "nv_client_keys";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSHASH = "passhash";

    private final SharedPreferences sp;

    public NVClientKeyManager(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /** The stored credential, or null when nobody is signed in. */
    @Override
    public NVUserCredential loadUserCredential() {
        String username = sp.getString(KEY_USERNAME, null);
        String passhash = sp.getString(KEY_PASSHASH, null);
        // A half-stored pair, with either value missing, counts as nobody signed in.
        if (username == null || passhash == null) {
            return null;
        }
        return new NVUserCredential(username, passhash);
    }

    @Override
    public void saveUserCredential(NVUserCredential credential) {
        // commit writes synchronously, so a load right after a save sees the new values.
        sp.edit().putString(KEY_USERNAME, credential.username).putString(KEY_PASSHASH, credential.passhash).commit();
    }

    @Override
    public void wipeAll() {
        // Clears every key in the file, not only the two credential keys.
        sp.edit().clear().commit();
    }
}

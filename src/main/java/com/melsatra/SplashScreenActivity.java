/*
 * Decides at launch whether the user must sign in. If the key manager already holds a stored
 * credential, onCreate goes straight to the main screen and never sets up its layout. Otherwise
 * login checks both fields, hashes the password into a credential, and runs an AsyncTask that
 * calls the web API's login off the UI thread. Only a successful login saves the credential,
 * starts the push registration and opens the main screen. A failure shows the server's error
 * message and leaves the form for another try.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVPasshash;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPILoginRequest;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;

/**
 * The launcher. A stored credential opens the main screen at once; otherwise the user signs in
 * here against the web API.
 */
public class SplashScreenActivity extends Activity {
    private SplashScreenActivity mainActivity = null;
    private AsyncTask<Void, Void, Boolean> loginTask = null;
    private ProgressDialog pd = null;
    private EditText usernameEt;
    private EditText passwordEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        // The return after startMain matters: on this path the layout and both fields are never
        // set up.
        if (NVRestFactory.getKeyManager().loadUserCredential() != null) {
            startMain();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen_layout);
        usernameEt = (EditText) findViewById(R.id.splash_username_et);
        passwordEt = (EditText) findViewById(R.id.splash_password_et);
        findViewById(R.id.splash_login_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void startMain() {
        startActivity(new Intent(this, NetViewActivity.class));
        // finish takes the splash off the back stack, so back from the main screen does not return
        // here.
        finish();
    }

    private void login() {
        // The username is trimmed, but the password is taken as typed, spaces included.
        final String username = usernameEt.getText().toString().trim();
        String password = passwordEt.getText().toString();
        if (username.length() == 0 || password.length() == 0) {
            NVBusinessUtilA.getErrorAlertDialogWithMessage(getString(R.string.splash_empty_str), mainActivity).show();
            return;
        }
        // Only the hash of the password goes into the credential and the login request.
        final NVUserCredential credential = new NVUserCredential(username, NVPasshash.of(password));
        loginTask = new AsyncTask<Void, Void, Boolean>() {
            // Set by doInBackground so that onPostExecute, on the UI thread, can turn it into a
            // message.
            NVAPIException nVAPIException;

            @Override
            protected void onPreExecute() {
                pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
                pd.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    NVRestFactory.getRestClient().login(new NVRestAPILoginRequest(credential.username, credential.passhash));
                } catch (NVAPIException e) {
                    nVAPIException = e;
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The spinner is cancelled before either outcome, so it is gone when the error or
                // the next screen appears.
                if (pd != null && pd.isShowing()) {
                    pd.cancel();
                    pd = null;
                }
                if (!result) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getAPIReturnMessage(nVAPIException, mainActivity), mainActivity).show();
                    return;
                }
                // Saved before startMain, so the next launch finds the credential in onCreate and
                // skips this form.
                NVRestFactory.getKeyManager().saveUserCredential(credential);
                GCMIntentService.startGCM(mainActivity);
                startMain();
            }
        };
        loginTask.execute();
    }
}

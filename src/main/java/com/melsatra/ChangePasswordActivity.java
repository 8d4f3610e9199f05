/*
 * Reads the current, new and repeated passwords and checks them locally before any network call.
 * Empty fields or a repeat that differs stop with an error dialog. Otherwise both passwords are
 * hashed and a background task sends the hashes to the web API, with a progress dialog shown
 * meanwhile. On failure the API's own message is shown. On success the stored username is kept
 * with the new hash, a toast confirms, and the screen finishes.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVPasshash;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIChangePasswordRequest;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;

/**
 * Changes the signed-in user's password on the web API; the server checks the current one. On
 * success the stored credential takes the new password.
 */
public class ChangePasswordActivity extends Activity {
    /**
     * Refers to this activity so the anonymous listener and task can use it as the Context for
     * dialogs and toasts.
     */
    private ChangePasswordActivity mainActivity = null;
    private AsyncTask<Void, Void, Boolean> changeTask = null;
    private ProgressDialog pd = null;
    private EditText oldEt;
    private EditText newEt;
    private EditText repeatEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_password_layout);
        oldEt = (EditText) findViewById(R.id.changepwd_old_et);
        newEt = (EditText) findViewById(R.id.changepwd_new_et);
        repeatEt = (EditText) findViewById(R.id.changepwd_repeat_et);
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.changepwd_title_str);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView submit = (TextView) findViewById(R.id.navbar_next_button_tv);
        submit.setText(R.string.navbar_button_submit_str);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        String oldPassword = oldEt.getText().toString();
        String newPassword = newEt.getText().toString();
        // The repeat field is only checked for length here; its text is compared with the new
        // password next. Example: "abc", "abc", "" stops here with the empty-fields message.
        if (oldPassword.length() == 0 || newPassword.length() == 0 || repeatEt.getText().length() == 0) {
            NVBusinessUtilA.getErrorAlertDialogWithMessage(getString(R.string.changepwd_empty_str), mainActivity).show();
            return;
        }
        if (!newPassword.equals(repeatEt.getText().toString())) {
            NVBusinessUtilA.getErrorAlertDialogWithMessage(getString(R.string.changepwd_not_match_str), mainActivity).show();
            return;
        }
        // Only hashes leave the device. They are computed on the UI thread before the task starts,
        // so the task captures final strings instead of reading the fields.
        final String oldPasshash = NVPasshash.of(oldPassword);
        final String newPasshash = NVPasshash.of(newPassword);
        changeTask = new AsyncTask<Void, Void, Boolean>() {
            // Set only when the request throws. onPostExecute reads it to choose the error text,
            // since doInBackground can return only a Boolean.
            NVAPIException nVAPIException;

            @Override
            protected void onPreExecute() {
                pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
                pd.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Runs off the UI thread; an NVAPIException turns the result into false.
                    NVRestFactory.getRestClient().changePassword(new NVRestAPIChangePasswordRequest(oldPasshash, newPasshash));
                } catch (NVAPIException e) {
                    nVAPIException = e;
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cancelled only if still showing, and the field is cleared so a later attempt
                // creates a fresh dialog.
                if (pd != null && pd.isShowing()) {
                    pd.cancel();
                    pd = null;
                }
                if (!result) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getAPIReturnMessage(nVAPIException, mainActivity), mainActivity).show();
                    return;
                }
                // Keeps the stored username and replaces only the hash, so later API sign-ins use
                // the new password.
                String username = NVRestFactory.getKeyManager().loadUserCredential().username;
                NVRestFactory.getKeyManager().saveUserCredential(new NVUserCredential(username, newPasshash));
                Toast.makeText(mainActivity, R.string.changepwd_succ_str, Toast.LENGTH_LONG).show();
                // RESULT_OK tells the calling screen the change went through.
                setResult(RESULT_OK);
                finish();
            }
        };
        changeTask.execute();
    }
}

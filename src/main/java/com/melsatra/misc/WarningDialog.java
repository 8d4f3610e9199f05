/*
 * Shows an NVAPIException to the user. Invalid-credential and invalid-token errors open a dialog
 * whose OK button logs out through NetViewApp.app.logout(activity, true). Every other error goes
 * to NVBusinessUtilA's error alert, with a message built from the exception.
 */
package com.melsatra.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;

public class WarningDialog {

    Activity activity;
    NVAPIException nVAPIException;
    
    public WarningDialog(Activity activity, NVAPIException nVAPIException) {
        this.nVAPIException = nVAPIException;
        this.activity = activity;
    }
    
    public void show() {
        // Both credential and token failures use the same user-and-password message and lead to
        // logout.
        if(nVAPIException.getReturnErrorCode() == NVRestAPIReturnErrorCode.CREDENTIAL_INVALID) {
            gotoLoginDialog(activity, activity.getString(R.string.rr_err_user_pwd_not_match_login));
        } else if(nVAPIException.getReturnErrorCode() == NVRestAPIReturnErrorCode.TOKEN_INVALID) {
            gotoLoginDialog(activity, activity.getString(R.string.rr_err_user_pwd_not_match_login));
        } else {
            NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getAPIReturnMessage(nVAPIException, activity), activity).show();
        }
        
    }
    
    /**
     * Has only an OK button; pressing it logs out with the second argument true.
     */
    private void gotoLoginDialog(final Activity activity, String msg) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.util_err_alert_title_str)
            .setMessage(msg)
            .setPositiveButton(R.string.util_err_alert_button_ok_str, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NetViewApp.app.logout(activity, true);
                }
            }).create().show();
    }
}

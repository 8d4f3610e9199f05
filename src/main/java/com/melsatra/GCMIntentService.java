/*
 * Each intent is handled on the IntentService worker thread, one at a time, so the blocking web
 * API call stays off the UI thread. A registration answer that carries an id is posted together
 * with this device's UDID. An answer without an id is only logged. A received message becomes a
 * notification that opens NetViewActivity.
 */
package com.melsatra;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NVAppConfig;
import com.melsatra.archos.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIAddUserPNSInfoRequest;

/**
 * Push: registration with the platform and the messages it delivers. startGCM and cleanGCM send
 * the platform's register and unregister intents; GCMReceiver hands the registration answer and
 * the messages here. The registration id goes to the web API; a message posts a notification.
 */
public class GCMIntentService extends IntentService {
    private static final String TAG = "GCMIntentService";
    /**
     * The first two actions are sent by startGCM and cleanGCM. The last two arrive through
     * GCMReceiver and are told apart in onHandleIntent.
     */
    public static final String ACTION_REGISTER     = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_UNREGISTER   = "com.google.android.c2dm.intent.UNREGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE      = "com.google.android.c2dm.intent.RECEIVE";
    /** The platform's push service. */
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    /**
     * One fixed id, so each new message notification replaces the one still shown.
     */
    private static final int NOTIFICATION_ID = 1;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    public static void startGCM(Context context) {
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage(GSF_PACKAGE);
        // The "app" extra is a PendingIntent that identifies this app to the push service.
        // "sender" names the sender id the registration is for.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", NVAppConfig.GCM_SENDER_ID);
        context.startService(intent);
    }

    public static void cleanGCM(Context context) {
        Intent intent = new Intent(ACTION_UNREGISTER);
        intent.setPackage(GSF_PACKAGE);
        // Unregistering sends only the app identity, with no sender.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String regID = intent.getStringExtra("registration_id");
            // An answer without an id means unregistration or failure. The "error" extra gives the
            // failure, and nothing is sent to the server.
            if (regID == null) {
                // an unregistration is already forgotten by the server at logout
                Log.i(TAG, "unregistered or failed: " + intent.getStringExtra("error"));
                return;
            }
            NVRestAPIAddUserPNSInfoRequest request = new NVRestAPIAddUserPNSInfoRequest();
            request.udid = NVBusinessUtilA.getUDID(this);
            request.regID = regID;
            // A failed upload is only logged; onHandleIntent returns normally either way.
            try {
                NVRestFactory.getRestClient().addUserPNSInfo(request);
            } catch (NVAPIException e) {
                Log.e(TAG, "cannot send the registration id", e);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            String message = intent.getStringExtra("message");
            // A message without text shows the default string instead.
            if (message == null) {
                message = getString(R.string.gcm_message_default);
            }
            // Tapping the notification opens NetViewActivity; auto-cancel removes the notification
            // once tapped.
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, NetViewActivity.class), 0);
            Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name)).setContentText(message).setTicker(message)
                    .setWhen(System.currentTimeMillis()).setContentIntent(pi).setAutoCancel(true).build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }
}

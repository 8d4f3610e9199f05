/*
 * Holds the process-wide application instance, sets up the REST and camera-control factories at
 * startup, shares one lazily built thread pool, and runs logout. onCreate stores itself in the
 * static app field, then initialises NVRestFactory with a key manager, the UCID and this device's
 * UDID. It then hands that factory's key manager to NVCameraControlFactory, so the REST factory
 * must be initialised first. Logout clears GCM and AWS credentials on the calling thread, then
 * LogoutTask asks the server to delete this device's push registration in the background. Back on
 * the UI thread it wipes keys, finishes activities and may reopen the splash screen.
 */
package com.melsatra.app;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.melsatra.GCMIntentService;
import com.melsatra.NetViewActivity;
import com.melsatra.SplashScreenActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.archos.R;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.camera.NVCameraControlFactory;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteUserPNSInfoRequest;
import com.melsatra.manager.NVClientKeyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetViewApp extends Application {
    public static NetViewApp            app;
    private static ExecutorService      pool;
    private static Object               lock = new Object();
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the factory init calls so the static app is already filled while they run.
        app = this;
        NVRestFactory.init(new NVClientKeyManager(app), NVAppConfig.UCID, NVBusinessUtilA.getUDID(app));
        // Takes the key manager NVRestFactory now holds, so it depends on the line above running
        // first.
        NVCameraControlFactory.init(NVRestFactory.getKeyManager());
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }
    
    
    /**
     * Builds the four-thread pool on the first call; the lock keeps concurrent first calls from
     * creating two pools.
     */
    public static ExecutorService getPool() {
        synchronized (lock) {
            if (pool == null) {
                pool = Executors.newFixedThreadPool(4);
            }
        }
        return pool;
    }
    
    /**
     * AsyncTask.execute must be called on the UI thread, so this method must be too.
     */
    public void logout(Activity mainActivity, boolean isNeedToLogin) {
        GCMIntentService.cleanGCM(mainActivity);
        AmazonClientManager acm = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(mainActivity));
        acm.wipe();
        new LogoutTask(mainActivity, isNeedToLogin).execute();
    }
    
    private class LogoutTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd        = null;
        Activity               mainActivity;
        boolean isNeedToLogin;
        public LogoutTask(Activity mainActivity, boolean isNeedToLogin) {
            this.mainActivity = mainActivity;
            this.isNeedToLogin = isNeedToLogin;
        }

        @Override
        protected void onPreExecute() {
            if (pd != null && pd.isShowing()) {
                pd.cancel();
                pd = null;
            }
            pd = new ProgressDialog(mainActivity);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(getString(R.string.more_exiting_str));
            // The spinner cannot be dismissed, so the user waits until onPostExecute cancels it.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            
            UDID = NVBusinessUtilA.getUDID(mainActivity);
            super.onPreExecute();
        }
        
        
        @Override
        protected Void doInBackground(Void... params) {
            UDID = NVBusinessUtilA.getUDID(mainActivity);
            NVRestAPIDeleteUserPNSInfoRequest request = new NVRestAPIDeleteUserPNSInfoRequest();
            request.udid = UDID;
            try {
                // A failed delete is caught and stored in nVAPIException, and logout still goes on
                // in onPostExecute.
                NVRestFactory.getRestClient().deleteUserPNSInfo(request);
            } catch (NVAPIException e) {
                this.nVAPIException = e;
            }
            return null;
        }
        
        
        
        @Override
        protected void onPostExecute(Void result) {
            if (pd != null && pd.isShowing()) {
                pd.cancel();
                pd = null;
            }
            // Runs on the UI thread only after the background request has finished.
            NVRestFactory.getKeyManager().wipeAll();
            // The static NetViewActivity.mainActivity may be a different activity from the one
            // passed in, so both are finished.
            if (NetViewActivity.mainActivity != null) {
                NetViewActivity.mainActivity.finish();
            }
            mainActivity.finish();
            if (isNeedToLogin) {
                Intent intent = new Intent(mainActivity, SplashScreenActivity.class);
                mainActivity.startActivity(intent);
            }
            super.onPostExecute(result);
        }
        
        
        String          UDID;
        NVAPIException  nVAPIException;
    }
}

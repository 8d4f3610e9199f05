/*
 * Polls with a request every five seconds, with at most one round in flight. runTask starts a
 * daemon Timer. Each tick that finds busy false sets it and posts onPreExecute to the main looper,
 * which then hands request to the app pool. request posts onComplete or onError back to the main
 * thread, and those posts clear busy. Calling runTask again replaces the timer, and stopTimer
 * cancels it.
 */
package com.melsatra.manager;

import android.os.Handler;
import android.os.Looper;

import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.exception.NVAPIException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Repeats a web API request on a timer until stopped: onRequest runs on a pool thread,
 * onPreExecute, onComplete and onError on the UI thread. A new round starts only after the
 * previous one has answered.
 */
public abstract class NVTimerRequestManager<T> {
    /**
     * A tick that comes while a round is in flight is skipped, not queued.
     */
    private static final long PERIOD_MS = 5000;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Timer timer;
    private volatile boolean busy;

    public void onPreExecute() {
    }

    public abstract T onRequest() throws NVAPIException;

    public abstract void onComplete(T result);

    public abstract void onError(NVAPIException e);

    public synchronized void runTask() {
        stopTimer();
        // Runs on a daemon thread so the timer does not keep the process alive; the first tick
        // fires at once, with delay 0.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // busy is volatile because the timer thread sets it and the main thread clears it.
                if (!busy) {
                    busy = true;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPreExecute();
                            NetViewApp.getPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    request();
                                }
                            });
                        }
                    });
                }
            }
        }, 0, PERIOD_MS);
    }

    private void request() {
        try {
            final T result = onRequest();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared on the main thread just before the callback, so the next tick after
                    // this can start a new round.
                    busy = false;
                    onComplete(result);
                }
            });
        } catch (final NVAPIException e) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                    onError(e);
                }
            });
        }
    }

    public synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Resetting busy lets a following runTask start a round at once, even while an earlier
        // round is still running; that round still posts its callback when it finishes.
        busy = false;
    }
}

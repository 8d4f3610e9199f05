/*
 * Owns three counters that NVCameraControlIOHandler feeds from its network thread, and a daemon
 * Timer that takes, resets and reports all three every period. start replaces any running timer
 * and stop cancels it. Counters go on counting while no timer runs, and the next take after a
 * restart includes those counts.
 */
package com.melsatra.clientj.camera.control.impl;

import com.melsatra.clientj.camera.control.NVCameraControlCallbackInterf;
import com.melsatra.clientj.camera.control.NVStreamCounterInterf;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports the counters the IO handler feeds to the control callback every period.
 */
public class NVStreamCountTask {
    public final NVStreamCounterInterf videoCounter = new Counter();
    public final NVStreamCounterInterf audioCounter = new Counter();
    public final NVStreamCounterInterf totalCounter = new Counter();

    private NVCameraControlCallbackInterf callback;
    private Timer timer;

    public NVStreamCountTask(NVCameraControlCallbackInterf callback) {
        this.callback = callback;
    }

    public synchronized void start(final int periodInSeconds, final NVStreamCounterInterf.NVStreamCounterResultFormat format,
            final boolean isTotal, final boolean isVideo, final boolean isAudio) {
        // Cancels any earlier timer so that only one schedule reports at a time.
        stop();
        // A daemon thread, so a timer that is never stopped does not keep the JVM alive.
        timer = new Timer("NVStreamCountTask", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // All three counters are taken every period, even those whose flag is false, so
                // each report covers only its own period.
                long total = totalCounter.takeResult(format, periodInSeconds);
                long video = videoCounter.takeResult(format, periodInSeconds);
                long audio = audioCounter.takeResult(format, periodInSeconds);
                callback.onStreamCount(format, isTotal ? total : -1, isVideo ? video : -1, isAudio ? audio : -1);
            }
        }, periodInSeconds * 1000L, periodInSeconds * 1000L);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Synchronized because count runs on the IO thread while takeResult runs on the timer thread.
     */
    private static class Counter implements NVStreamCounterInterf {
        private long bytes;
        private long frames;

        @Override
        public synchronized void count(int n) {
            bytes += n;
            frames++;
        }

        @Override
        public synchronized long takeResult(NVStreamCounterResultFormat format, int periodInSeconds) {
            long r;
            if (format == NVStreamCounterResultFormat.FRAMES_PER_SECOND) {
                // Integer division over at least one second. For example, 1,000,000 bytes in a 4 s
                // period gives 250,000 for BYTES_PER_SECOND, and 99 frames gives 24 for
                // FRAMES_PER_SECOND.
                r = frames / Math.max(1, periodInSeconds);
            } else if (format == NVStreamCounterResultFormat.BYTES_PER_SECOND) {
                r = bytes / Math.max(1, periodInSeconds);
            } else {
                r = bytes;
            }
            // Reset after every take, so each result covers one period.
            bytes = 0;
            frames = 0;
            return r;
        }
    }
}

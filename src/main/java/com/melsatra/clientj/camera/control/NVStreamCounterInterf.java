package com.melsatra.clientj.camera.control;

/**
 * Counts the frames and bytes of one stream; NVStreamCountTask reads and resets it every period.
 */
public interface NVStreamCounterInterf {
    /**
     * What a period's result is: BYTES received in the period, BYTES_PER_SECOND or
     * FRAMES_PER_SECOND over the period.
     */
    public enum NVStreamCounterResultFormat {
        BYTES, BYTES_PER_SECOND, FRAMES_PER_SECOND
    }

    public void count(int bytes);

    /** The result since the last call, in the given format, and starts a new period. */
    public long takeResult(NVStreamCounterResultFormat format, int periodInSeconds);
}

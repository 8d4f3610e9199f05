package com.melsatra.clientj.camera.control;

import java.util.List;

/**
 * Searches the LAN for cameras. macs narrows the search to those cameras; null finds all.
 */
public interface NVCameraFinderInterf {
    public void startSearch(int timeoutInSecond, List<String> macs);

    public void stop();
}

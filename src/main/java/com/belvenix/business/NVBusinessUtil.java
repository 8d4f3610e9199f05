package com.belvenix.business;

/**
 * Firmware strings look like "0000070612": chars 4-5 are the version (7), chars 4-9 the build
 * (70612), so builds compare in release order.
 */
public class NVBusinessUtil {
    public static int getCameraRomVerNum(String romVer) {
        return Integer.parseInt(romVer.substring(4, 6));
    }

    public static long getCameraRomBuildNum(String romVer) {
        return Long.parseLong(romVer.substring(4, 10));
    }
}

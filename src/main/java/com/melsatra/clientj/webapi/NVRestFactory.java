package com.melsatra.clientj.webapi;

/**
 * Holds what every web API call carries (the client ID, this device's UDID and the key manager
 * with the stored credential) and the one client built from them.
 */
public class NVRestFactory {
    private static NVKeyManager keyManager;
    private static NVRestClient restClient;

    public static synchronized void init(NVKeyManager keyManager, String ucid, String udid) {
        NVRestFactory.keyManager = keyManager;
        NVRestFactory.restClient = new NVRestClient(keyManager, ucid, udid);
    }

    public static NVKeyManager getKeyManager() {
        return keyManager;
    }

    public static NVRestClient getRestClient() {
        return restClient;
    }
}

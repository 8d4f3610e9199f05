/*
 * Stores the credential. NVRestClient loads it before each call that does not bring its own.
 */
package com.melsatra.clientj.webapi;

import com.melsatra.common.webapi.pojo.user.NVUserCredential;

/**
 * Keeps the signed-in user's credential.
 */
public interface NVKeyManager {
    NVUserCredential loadUserCredential();

    void saveUserCredential(NVUserCredential credential);

    void wipeAll();
}

/*
 * Plain holder pairing a user name with a password hash, with public fields that can be changed
 * after construction.
 */
package com.melsatra.common.webapi.pojo.user;

public class NVUserCredential {
    public String username;
    public String passhash;

    public NVUserCredential() {
    }

    public NVUserCredential(String username, String passhash) {
        this.username = username;
        this.passhash = passhash;
    }
}

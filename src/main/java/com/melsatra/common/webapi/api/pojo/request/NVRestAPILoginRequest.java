/*
 * Body of login. NVRestClient.login also sends these two values as the call's credential.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPILoginRequest {
    public String username;
    public String passhash;

    public NVRestAPILoginRequest(String username, String passhash) {
        this.username = username;
        this.passhash = passhash;
    }
}

/*
 * Body of changePassword, sent under the keys oldPasshash and newPasshash. The stored credential
 * goes along with it.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIChangePasswordRequest {
    public String oldPasshash;
    public String newPasshash;

    public NVRestAPIChangePasswordRequest(String oldPasshash, String newPasshash) {
        this.oldPasshash = oldPasshash;
        this.newPasshash = newPasshash;
    }
}

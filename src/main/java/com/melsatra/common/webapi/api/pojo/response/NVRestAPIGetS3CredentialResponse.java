package com.melsatra.common.webapi.api.pojo.response;

/**
 * Temporary S3 keys; expiration is when they stop working, in ms since the epoch.
 */
public class NVRestAPIGetS3CredentialResponse {
    public String accessKey;
    public String secretKey;
    public String sessionToken;
    public long expiration;
}

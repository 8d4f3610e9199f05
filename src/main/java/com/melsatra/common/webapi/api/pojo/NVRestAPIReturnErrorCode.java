package com.melsatra.common.webapi.api.pojo;

/**
 * Result of a web API call, sent by name.
 */
public enum NVRestAPIReturnErrorCode {
    SUCCESS,
    CREDENTIAL_INVALID,
    TOKEN_INVALID,
    USER_NOT_FOUND,
    DEVICE_NOT_FOUND,
    DEVICE_ALREADY_ADDED,
    DEVICE_NOT_OWNED,
    SHARE_EXISTS,
    SHARE_TO_SELF,
    INVALID_PARAMETER,
    SERVER_ERROR,
    NETWORK_ERROR
}

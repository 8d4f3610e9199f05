package com.melsatra.clientj.webapi.exception;

import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;

/**
 * A web API call that did not end in success: the code the server answered, or
 * NETWORK_ERROR when it could not be reached.
 */
public class NVAPIException extends Exception {
    private static final long serialVersionUID = 1L;
    private final NVRestAPIReturnErrorCode returnErrorCode;

    public NVAPIException(NVRestAPIReturnErrorCode returnErrorCode) {
        super(String.valueOf(returnErrorCode));
        this.returnErrorCode = returnErrorCode;
    }

    public NVAPIException(NVRestAPIReturnErrorCode returnErrorCode, Throwable cause) {
        super(String.valueOf(returnErrorCode), cause);
        this.returnErrorCode = returnErrorCode;
    }

    public NVRestAPIReturnErrorCode getReturnErrorCode() {
        return returnErrorCode;
    }
}

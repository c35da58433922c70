/*
 * An API failure that carries a message key and a numeric error code, which APIExample prints for
 * a failed call.
 */
package com.calvodex.sdpod.v3api;

public class SDPAPIException extends Exception {
    private final int errorCode;

    public SDPAPIException(String messageKey, int errorCode) {
        super(messageKey);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services call error (not served): a failed call with its status.
 */
public class ApiException extends Exception {
    private final int statusCode;

    /**
     * Google's ApiException is built from a Status instead.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

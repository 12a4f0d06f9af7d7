package com.huawei.hms.iap;

/**
 * Stand-in for the Huawei In-App Purchases error (not served): a failed call with its status.
 */
public class IapApiException extends Exception {
    private final int statusCode;

    public IapApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

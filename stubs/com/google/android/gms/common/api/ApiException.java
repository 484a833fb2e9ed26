// Stand-in for Google Play services' ApiException: the error of a failed location task.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /**
     * Takes a message here; the Play services class is built from a Status.
     */
    public ApiException(String message) {
        super(message);
    }

    public String getStatusMessage() {
        return getMessage();
    }
}

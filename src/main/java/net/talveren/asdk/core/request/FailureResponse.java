package net.talveren.asdk.core.request;

import net.talveren.asdk.core.GLog;

/**
 * The error body the platform's API sends with a failure status: {"code": …, "message": …}.
 */
public class FailureResponse {
    private static final String TAG = "FailureResponse";

    private int code;
    private String message;

    /**
     * Only logs a warning. Nothing is thrown or shown to the user.
     */
    public void handleError() {
        GLog.w(TAG, "server error " + code + ": " + message);
    }
}

/*
 * Holds the caller's user id, app id and coin amount in static fields shared across the billing
 * package. initialize() takes these from a launching Intent's extras; until it succeeds, the
 * getters return null or zero. getDeveloperPayload joins the ids as "user_id=...,app_id=...".
 * isValidUserId compares the stored user id with the platform's current local user.
 * showIntentError shows a non-cancelable alert whose OK button runs the given listener.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

public class CallerInfo {
    private static final String TAG = CallerInfo.class.getSimpleName();

    static final String KEY_USER_ID = "user_id";
    static final String KEY_APP_ID = "app_id";
    static final String KEY_CONSUME_COIN_ID = "consume_coin";

    private static String sUserId;
    private static String sAppId;
    private static long sConsumeCoin;

    static String getAppId() {
        return sAppId;
    }

    static long getConsumeCoin() {
        return sConsumeCoin;
    }

    static String getDeveloperPayload() {
        return KEY_USER_ID + "=" + sUserId + "," + KEY_APP_ID + "=" + sAppId;
    }

    static String getUserId() {
        return sUserId;
    }

    /**
     * Returns true only when both the user id and app id extras are present. A missing
     * consume_coin leaves the coin amount at 0, which is Bundle.getLong's default. Whenever extras
     * exist, all three fields are overwritten, even if this call then reports failure.
     */
    public static boolean initialize(Intent intent) {
        boolean success = false;

        Bundle data = intent.getExtras();
        if (data != null) {
            sUserId = data.getString(KEY_USER_ID);
            sAppId = data.getString(KEY_APP_ID);
            sConsumeCoin = data.getLong(KEY_CONSUME_COIN_ID);
            success = (sUserId != null && sAppId != null);
        }

        if (!success) {
            GLog.e(TAG, "extras has not contained userId and appId.");
        }

        return success;
    }

    static boolean isValidUserId() {
        String currentUserId = GreePlatform.getLocalUserId();
        // False when no local user is logged in or the ids differ. The check calls equals on the
        // current id, so a null stored id also gives false.
        if (currentUserId != null && currentUserId.equals(sUserId)) {
            return true;
        }
        return false;
    }

    static void showIntentError(Context context, DialogInterface.OnClickListener listener) {
        // Create dialog to notify error.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With setCancelable(false), the back key cannot close the alert, so the user has to press
        // OK, which invokes the listener.
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(context.getString(RR.string("gree_alert_error_title")))
                .setMessage(context.getString(RR.string("gree_alert_system_error_message")))
                .setPositiveButton(context.getString(android.R.string.ok), listener)
                .setCancelable(false).create().show();
    }
}

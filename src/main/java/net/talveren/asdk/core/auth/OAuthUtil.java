/*
 * Logs an OAuth failure and, when it can, tells the user in an alert whose title and message are
 * string resources looked up by name.
 */
package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

public final class OAuthUtil {
    private static final String TAG = "OAuthUtil";

    private OAuthUtil() {
    }

    /**
     * Tells the user why an OAuth step failed; title and message default to the failure's kind.
     * Shown only when context is an activity still running.
     */
    public static void handleException(OAuthException exception, Context context, String title,
            String message, DialogInterface.OnClickListener onOk) {
        // Logged first, so the failure is recorded even when no dialog can be shown.
        GLog.printStackTrace(TAG, exception);
        // An alert needs a running activity's window; with any other context only the log entry
        // remains.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        if (title == null) {
            title = context.getString(RR.string("gree_error_oauth_title"));
        }
        // The message depends on the failure kind: signing, an unmet expectation or communication;
        // any other OAuthException gets the general auth message.
        if (message == null) {
            String name = "gree_error_oauth_auth_message";
            if (exception instanceof OAuthMessageSignerException) {
                name = "gree_error_oauth_sign_message";
            } else if (exception instanceof OAuthExpectationFailedException) {
                name = "gree_error_oauth_expect_message";
            } else if (exception instanceof OAuthCommunicationException) {
                name = "gree_error_oauth_comm_message";
            }
            message = context.getString(RR.string(name));
        }
        // onOk may be null, in which case the button only closes the alert.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk).show();
    }
}

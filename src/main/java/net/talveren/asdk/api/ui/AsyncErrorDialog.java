package net.talveren.asdk.api.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.webviewapp.WebViewAppUtil;

/**
 * Tells the user that a request to the platform failed, or would fail for want of a network. Only
 * one shows at a time.
 */
public class AsyncErrorDialog extends AlertDialog {
    /**
     * Both fields are static, shared across every activity, so at most one error dialog is tracked
     * at a time.
     */
    private static AsyncErrorDialog sShowing;
    private static boolean sPending;

    public AsyncErrorDialog(Context context) {
        super(context);
        setMessage(context.getString(RR.string("gree_async_error_dialog_message")));
        // A null listener still lets the button dismiss the dialog.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The slot is cleared only if it still holds this dialog, so dismissing an older
                // dialog does not forget a newer one that is showing.
                if (sShowing == AsyncErrorDialog.this) {
                    sShowing = null;
                }
            }
        });
    }

    /** An asynchronous request failed: the next check shows the error. */
    public static void setPending() {
        sPending = true;
    }

    /**
     * True when a failure is pending or there is no network; false while another error dialog is
     * showing or when the context is a finishing activity.
     */
    public static boolean shouldShowErrorDialog(Context context) {
        // A finishing activity's window cannot show a dialog reliably, so nothing is shown there.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return false;
        }
        // isShowing is checked too, so a dialog hidden without being dismissed does not block the
        // next one.
        if (sShowing != null && sShowing.isShowing()) {
            return false;
        }
        return sPending || !WebViewAppUtil.isNetworkConnecting(context, false);
    }

    @Override
    public void show() {
        // Registering and clearing the pending failure before showing means the failure is
        // reported once.
        sShowing = this;
        sPending = false;
        super.show();
    }
}

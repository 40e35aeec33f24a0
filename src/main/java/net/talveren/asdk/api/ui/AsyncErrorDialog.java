package net.talveren.asdk.api.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.talveren.asdk.core.RR;

/**
 * Tells the user that a request to the platform failed. Only one shows at a time.
 */
public class AsyncErrorDialog extends AlertDialog {
    private static AsyncErrorDialog sShowing;

    public AsyncErrorDialog(Context context) {
        super(context);
        setMessage(context.getString(RR.string("gree_async_error_dialog_message")));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (sShowing == AsyncErrorDialog.this) {
                    sShowing = null;
                }
            }
        });
    }

    /**
     * False while another error dialog is showing or when the context is a finishing activity.
     */
    public static boolean shouldShowErrorDialog(Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return false;
        }
        return sShowing == null || !sShowing.isShowing();
    }

    @Override
    public void show() {
        sShowing = this;
        super.show();
    }
}

package net.talveren.asdk.api.webviewapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import org.json.JSONObject;

/**
 * A message dialog asked for by a page command; the message may hold HTML links. isOk() tells,
 * once it is dismissed, whether the user chose OK.
 */
public class AlertMessage extends AlertDialog {
    public static final int BUTTON_TYPE_OK = 0;

    /**
     * This stays false unless OK is pressed. Back or a touch outside the dialog dismisses it with
     * false.
     */
    private boolean mIsOk = false;

    public AlertMessage(Activity activity, JSONObject params, String title, String message, int buttonType) {
        super(activity);
        setTitle(title);
        // A null message shows as empty. The text is parsed as HTML, so tags render rather than
        // showing as text.
        setMessage(Html.fromHtml(message == null ? "" : message));
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog still dismisses itself after this runs.
                mIsOk = true;
            }
        });
    }

    public boolean isOk() {
        return mIsOk;
    }
}

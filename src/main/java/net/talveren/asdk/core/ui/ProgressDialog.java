package net.talveren.asdk.core.ui;

import android.content.Context;

/**
 * The platform's modal progress indicator.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    /**
     * @param title shown above the indicator, or null for none
     * @param message shown beside the indicator, or null for none
     * @param indeterminate whether the progress has no known end
     */
    public void init(CharSequence title, CharSequence message, boolean indeterminate) {
        // Each call sets all three, so pass every value again when changing only one.
        setTitle(title);
        setMessage(message);
        setIndeterminate(indeterminate);
    }
}

package net.talveren.asdk.core.fragutil;

import android.support.v4.app.DialogFragment;

/**
 * Implemented by an activity that wants to hear when the dialog fragments of this package are
 * cancelled or dismissed; the dialog's tag tells them apart.
 */
public interface TypedDialogFragmentListener {
    /**
     * When this dialog is cancelled, this call comes before onTypedDialogFragmentDismiss for the
     * same dialog.
     */
    void onTypedDialogFragmentCancel(DialogFragment dialog);

    void onTypedDialogFragmentDismiss(DialogFragment dialog);
}

/*
 * Each call creates a fresh ProgressDialogFragment, marked not cancelable before it is returned.
 * That fragment builds an indeterminate ProgressDialog in onCreateDialog.
 */
package net.talveren.asdk.core.fragutil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Makes the dialog that LoadWaitRetainManager shows while its loader runs: a spinner the user
 * cannot cancel.
 */
public class DefaultProgressDialogFragmentFactory {
    /**
     * Public and static, so the fragment manager can re-create it by class after the activity is
     * recreated.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            return dialog;
        }
    }

    public DefaultProgressDialogFragmentFactory() {
    }

    public DialogFragment newProgressDialogFragment() {
        DialogFragment fragment = new ProgressDialogFragment();
        // Set on the DialogFragment, which applies the flag to the dialog it shows.
        fragment.setCancelable(false);
        return fragment;
    }
}

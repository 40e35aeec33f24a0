/*
 * Shows a one-button alert whose title, message and icon are read back from the fragment's
 * arguments, and passes its cancel and dismiss on to the hosting activity when that activity
 * implements TypedDialogFragmentListener. onCreateDialog expects the arguments that newInstance
 * sets. Because the values live in the arguments bundle, a fragment the system recreates shows the
 * same content.
 */
package net.talveren.asdk.core.fragutil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * An alert with a title, a message, an icon and an OK button. Its cancel and dismiss are passed
 * on to the activity when it is a {@link TypedDialogFragmentListener}.
 */
public class SimpleAlertDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_ICON_RESOURCE = "iconResource";

    public static class Settings {
        public String title;
        public String message;
        public int iconResource;
    }

    /**
     * Copies the three settings into an arguments bundle; settings must be non-null, but a null
     * title or message is stored as null.
     */
    public static SimpleAlertDialogFragment newInstance(Settings settings) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, settings.title);
        args.putString(ARG_MESSAGE, settings.message);
        args.putInt(ARG_ICON_RESOURCE, settings.iconResource);

        SimpleAlertDialogFragment fragment = new SimpleAlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setIcon(args.getInt(ARG_ICON_RESOURCE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancelled dialog is also dismissed, so a listener hears onTypedDialogFragmentCancel
        // first and then onTypedDialogFragmentDismiss.
        super.onCancel(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof TypedDialogFragmentListener) {
            ((TypedDialogFragmentListener) activity).onTypedDialogFragmentCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The activity is read before super.onDismiss, which starts removing the fragment, so the
        // callback goes to the activity the fragment had when the dialog closed.
        FragmentActivity activity = getActivity();
        super.onDismiss(dialog);
        if (activity instanceof TypedDialogFragmentListener) {
            ((TypedDialogFragmentListener) activity).onTypedDialogFragmentDismiss(this);
        }
    }
}

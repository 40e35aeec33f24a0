package net.talveren.asdk.core.fragutil;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * Runs one loader of an activity while a progress dialog waits in front of it. The loader and
 * the dialog are kept by the activity's LoaderManager and FragmentManager across recreation, so
 * a recreated activity calling {@link #load()} again joins the running load.
 */
public class LoadWaitRetainManager<D> {
    private final int loaderId;
    private final FragmentActivity activity;
    private final DefaultProgressDialogFragmentFactory progressDialogFactory;
    private final LoaderManager.LoaderCallbacks<D> callbacks;

    /**
     * True only inside initLoader, where a loader that already has data may deliver it at once.
     */
    private boolean loading;
    private boolean finishedWhileLoading;
    private D finishedData;

    public LoadWaitRetainManager(int loaderId, FragmentActivity activity,
            DefaultProgressDialogFragmentFactory progressDialogFactory,
            LoaderManager.LoaderCallbacks<D> callbacks) {
        this.loaderId = loaderId;
        this.activity = activity;
        this.progressDialogFactory = progressDialogFactory;
        this.callbacks = callbacks;
    }

    /**
     * Starts the loader, or joins it when it is already there.
     *
     * @return the result when the loader already has one; null while it is loading, in which
     *         case the callbacks get the result.
     */
    public D load() {
        loading = true;
        try {
            // New callbacks on each call. An existing loader takes them, so results reach the
            // current activity.
            activity.getSupportLoaderManager().initLoader(loaderId, null, new WaitCallbacks());
        } finally {
            loading = false;
        }
        // The result arrived during initLoader, so it is returned directly and no dialog is shown.
        if (finishedWhileLoading) {
            return finishedData;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // A dialog kept from before recreation is left in place rather than shown twice.
        if (fragmentManager.findFragmentByTag(progressDialogTag()) == null) {
            progressDialogFactory.newProgressDialogFragment()
                    .show(fragmentManager, progressDialogTag());
        }
        return null;
    }

    private String progressDialogTag() {
        // One tag per loader id, so managers with different ids keep their own dialogs.
        return LoadWaitRetainManager.class.getName() + ".progress." + loaderId;
    }

    private class WaitCallbacks implements LoaderManager.LoaderCallbacks<D> {
        @Override
        public Loader<D> onCreateLoader(int id, Bundle args) {
            return callbacks.onCreateLoader(id, args);
        }

        @Override
        public void onLoadFinished(Loader<D> loader, D data) {
            // Stored for load() to return instead of being passed to the callbacks.
            if (loading) {
                finishedWhileLoading = true;
                finishedData = data;
                return;
            }
            DialogFragment progressDialog = (DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(progressDialogTag());
            if (progressDialog != null) {
                // Fragment transactions that may not lose state are refused inside onLoadFinished.
                progressDialog.dismissAllowingStateLoss();
            }
            callbacks.onLoadFinished(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<D> loader) {
            callbacks.onLoaderReset(loader);
        }
    }
}

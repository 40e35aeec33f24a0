package net.talveren.asdk.core.concurrent;

import android.os.Handler;
import android.os.Looper;

/**
 * A background job in the manner of AsyncTask: onPreExecute on the calling thread, doInBackground
 * on an executor thread, then onPostExecute (or onCancelled once cancelled) on the main thread.
 */
public abstract class Task<Params, Progress, Result> {
    /**
     * Bound to the main looper, so results reach the main thread from any pool thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Only sets the flag; a running doInBackground is not stopped. Returns true only on the first
     * call.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasCancelled = mCancelled;
        mCancelled = true;
        return !wasCancelled;
    }

    /** Runs doInBackground on the current thread and posts the result to the main thread. */
    final void run(Params... params) {
        // Cancelled before it started: doInBackground is skipped and onCancelled gets null.
        final Result result = mCancelled ? null : doInBackground(params);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read again here, so a cancel during doInBackground still leads to onCancelled.
                if (mCancelled) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            }
        });
    }
}

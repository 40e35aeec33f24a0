package net.talveren.asdk.core.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loader that runs {@link #loadInBackground()} on a shared executor and delivers its result, or
 * the exception it gave, on the main thread. A finished result is kept and delivered again when
 * the loader is restarted, until the loader is reset.
 */
public abstract class ExecutorServiceLoader<T> extends Loader<ResultOrException<T, Exception>> {
    /**
     * One pool is shared by every loader. A cached pool starts a thread for each concurrent load
     * and reuses idle threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Results are posted to the main looper, so result and loading change only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ResultOrException<T, Exception> result;

    private boolean loading;

    public ExecutorServiceLoader(Context context) {
        super(context);
    }

    /**
     * Runs on a worker thread.
     */
    protected abstract ResultOrException<T, Exception> loadInBackground();

    @Override
    protected void onStartLoading() {
        // A kept result is delivered again without reloading, and a load that is still running is
        // not started twice.
        if (result != null) {
            deliverResult(result);
        } else if (!loading) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        loading = true;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ResultOrException<T, Exception> loaded;
                try {
                    // A RuntimeException becomes the result, so the caller receives it rather than
                    // the worker thread ending.
                    loaded = loadInBackground();
                } catch (RuntimeException e) {
                    loaded = new ResultOrException<T, Exception>(e);
                }
                final ResultOrException<T, Exception> finished = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        // A load that finishes after reset is dropped, so a reset loader keeps no
                        // stale result.
                        if (isReset()) {
                            return;
                        }
                        result = finished;
                        // While the loader is stopped, the result is only kept, and the next
                        // onStartLoading delivers it.
                        if (isStarted()) {
                            deliverResult(finished);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onReset() {
        result = null;
    }
}

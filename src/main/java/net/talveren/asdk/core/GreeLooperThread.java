package net.talveren.asdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * A HandlerThread (a daemon); messages sent to its handler are passed to handleGreeMessage on
 * that thread.
 */
public abstract class GreeLooperThread extends HandlerThread {
    private Handler mHandler;

    public GreeLooperThread() {
        super("GreeLooperThread");
        // As a daemon, this thread alone does not keep the VM from exiting.
        setDaemon(true);
    }

    protected abstract void handleGreeMessage(Message msg);

    /** Waits, by getLooper, until the started thread's looper runs; null if it is not started. */
    public synchronized Handler getHandler() {
        Looper looper = getLooper();
        // The handler is made once and reused; synchronized keeps two callers from making two
        // handlers.
        if (mHandler == null && looper != null) {
            mHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    handleGreeMessage(msg);
                }
            };
        }
        return mHandler;
    }
}

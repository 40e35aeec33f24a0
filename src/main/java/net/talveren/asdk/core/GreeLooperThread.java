package net.talveren.asdk.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A thread with its own looper; messages sent to its handler are passed to handleGreeMessage on
 * that thread.
 */
public abstract class GreeLooperThread extends Thread {
    private volatile Handler mHandler;

    public GreeLooperThread() {
        setDaemon(true);
    }

    protected abstract void handleGreeMessage(Message msg);

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            mHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    handleGreeMessage(msg);
                }
            };
            notifyAll();
        }
        Looper.loop();
    }

    /** Waits, as HandlerThread.getLooper does, until the started thread's looper runs; null if it is not started. */
    public synchronized Handler getHandler() {
        while (mHandler == null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mHandler;
    }
}

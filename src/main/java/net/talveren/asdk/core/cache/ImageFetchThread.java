package net.talveren.asdk.core.cache;

/**
 * Takes the requests of one RequestQueue in turn and starts each, until requestFinish().
 */
public class ImageFetchThread extends Thread {
    private final RequestQueue mQueue;
    /**
     * volatile because requestFinish sets it on another thread and the loop reads it.
     */
    private volatile boolean mFinish = false;

    public ImageFetchThread(RequestQueue queue) {
        super("ImageFetchThread");
        mQueue = queue;
        // Daemon, so it does not keep the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!mFinish) {
            try {
                mQueue.takeRequest().execute();
            } catch (InterruptedException e) {
                // requestFinish()
            }
        }
    }

    public void requestFinish() {
        mFinish = true;
        // Wakes the thread out of the queue's wait so the loop sees mFinish.
        interrupt();
    }
}

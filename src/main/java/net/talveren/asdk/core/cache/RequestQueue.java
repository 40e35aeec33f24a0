package net.talveren.asdk.core.cache;

import java.util.LinkedList;

/**
 * The image requests waiting to run, handed to the ImageFetchThread at most MAX_RUNNING at a
 * time: each completed (or dropped running) request frees a place.
 */
public class RequestQueue {
    private static final int MAX_RUNNING = 2;

    private final LinkedList<Request> mPending = new LinkedList<Request>();
    /**
     * Requests handed out and not yet completed or removed. It never goes below zero.
     */
    private int mRunning = 0;

    public synchronized void putRequest(Request request) {
        mPending.add(request);
        notifyAll();
    }

    /** Drops a request: a waiting one leaves the queue, a running one frees its place. */
    public synchronized void removeRequest(Request request) {
        // A request that is not in the queue is taken as running.
        if (!mPending.remove(request) && mRunning > 0) {
            mRunning--;
        }
        notifyAll();
    }

    public synchronized void notifyCompleteRequest() {
        if (mRunning > 0) {
            mRunning--;
        }
        notifyAll();
    }

    /** Waits for a request and a free place, then counts it as running. */
    synchronized Request takeRequest() throws InterruptedException {
        // A loop rather than an if, because notifyAll also wakes waiters whose condition is still
        // false.
        while (mPending.isEmpty() || mRunning >= MAX_RUNNING) {
            wait();
        }
        mRunning++;
        // First in, first out.
        return mPending.removeFirst();
    }
}

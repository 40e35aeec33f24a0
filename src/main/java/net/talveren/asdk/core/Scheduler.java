package net.talveren.asdk.core;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the UI thread.
 */
public class Scheduler {
    private static final String TAG = Scheduler.class.getSimpleName();

    /**
     * Two threads; being daemon threads, they never keep the JVM alive, and queued work ends with
     * it.
     */
    private static final ScheduledExecutorService sExecutor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Calls the callable after delay ms, then every interval ms until it returns true or has
     * run maxCount times; an exception counts as false.
     */
    public static void repeat(final Callable<Boolean> callable, long delay, final long interval, final int maxCount) {
        sExecutor.schedule(new Runnable() {
            // The one Runnable reschedules itself, so this count spans every repeat.
            int mCount = 0;

            @Override
            public void run() {
                boolean done = false;
                try {
                    done = Boolean.TRUE.equals(callable.call());
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                }
                // A maxCount of 1 or less calls once. maxCount 3 calls at most at delay, then
                // interval ms after each finished run.
                if (!done && ++mCount < maxCount) {
                    sExecutor.schedule(this, interval, TimeUnit.MILLISECONDS);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }
}

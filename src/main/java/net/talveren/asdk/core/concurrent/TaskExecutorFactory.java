/*
 * Keeps one executor per requested thread count in a static map. A fixed pool of daemon threads
 * named "GreeTask" is created the first time a count is asked for. Each executor runs a Task by
 * calling onPreExecute on the caller's thread, then Task.run on a pool thread, which posts the
 * outcome to the main thread.
 */
package net.talveren.asdk.core.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shared executors by thread count: getTaskExecutor(2) is one pool of two threads for every caller.
 */
public class TaskExecutorFactory {
    private static final Map<Integer, ITaskExecutor> sExecutors = new HashMap<Integer, ITaskExecutor>();
    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "GreeTask");
            // Daemon threads do not keep the process's JVM from exiting.
            t.setDaemon(true);
            return t;
        }
    };

    public static synchronized ITaskExecutor getTaskExecutor(int threads) {
        // The key is the count as passed, so counts of zero or below each get their own
        // single-thread pool. For example, getTaskExecutor(0) and getTaskExecutor(-1) create two
        // separate pools.
        ITaskExecutor executor = sExecutors.get(threads);
        if (executor == null) {
            executor = new PoolExecutor(Executors.newFixedThreadPool(Math.max(1, threads), DAEMON));
            sExecutors.put(threads, executor);
        }
        return executor;
    }

    private static class PoolExecutor implements ITaskExecutor {
        private final ExecutorService mPool;

        PoolExecutor(ExecutorService pool) {
            mPool = pool;
        }

        @Override
        public <P> void execute(final Task<P, ?, ?> task, final P... params) {
            // Runs before the task is queued, on the calling thread.
            task.onPreExecute();
            mPool.execute(new Runnable() {
                @Override
                public void run() {
                    task.run(params);
                }
            });
        }

        @Override
        public void execute(Runnable runnable) {
            mPool.execute(runnable);
        }
    }
}

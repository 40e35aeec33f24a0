/*
 * Runs a Task with its parameters, or a plain Runnable.
 */
package net.talveren.asdk.core.concurrent;

public interface ITaskExecutor {
    <P> void execute(Task<P, ?, ?> task, P... params);

    void execute(Runnable runnable);
}

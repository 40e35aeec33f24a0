/*
 * Pairs a URL with the task that loads it; execute hands the task to the executor from
 * TaskExecutorFactory.getTaskExecutor(2) with the URL as its single parameter, which the worker
 * tasks read as params[0].
 */
package net.talveren.asdk.core.cache;

import android.annotation.TargetApi;
import android.os.Build;

import net.talveren.asdk.core.concurrent.Task;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;

public class Request {
	private String mUrl;
	private Task<String, ?, ?> mTask;
    
    public Request(String url, Task<String, ?, ?> task) {
    	mUrl = url;
    	mTask = task;
    }
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void execute() {
		TaskExecutorFactory.getTaskExecutor(2).execute(mTask, mUrl);
	}
	
    public Task<String, ?, ?> getTask() {
    	return mTask;
    }
    
    public String getUrl() {
    	return mUrl;
    }
}

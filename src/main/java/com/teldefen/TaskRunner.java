package com.teldefen;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs DataSource tasks one after another on a background thread and hands each result to the
 * main looper. A failing call is logged and onComplete still gets a null result.
 */
public class TaskRunner
{
	private static final Executor executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void execute(DataSource task) {
		task.onStart();
		executor.execute(() -> {
			Object result = null;
			try {
				result = task.call();
			} catch (Exception e) {
				TeldeFen.log("TaskRunner: " + e);
			}
			final Object taskResult = result;
			handler.post(() -> task.onComplete(taskResult));
		});
	}
}

package com.teldefen;

/**
 * A background task run by TaskRunner: onStart on the caller's thread, call off the main thread,
 * onComplete with call's result on the main thread.
 */
public interface DataSource
{
	Object call() throws Exception;

	void onComplete(Object result);

	void onStart();
}

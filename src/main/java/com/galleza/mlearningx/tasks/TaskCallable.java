/*
 * A Callable extended with cancellation, callbacks around call(), progress notification and
 * self-execution.
 */
package com.galleza.mlearningx.tasks;

import java.util.concurrent.Callable;

public interface TaskCallable<T> extends Callable<T> {

	boolean isCancelled();

	void onPreCall();

	void onPostCall(T t);

	void onCancelled();

	void notifyProgress(Integer[] progress);

	void execute();
}

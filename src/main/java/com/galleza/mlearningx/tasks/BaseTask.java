/*
 * Base for cancellable tasks run by a TaskRunner. execute() hands the task to the runner, the
 * lifecycle callbacks set and clear the running flag, and publishProgress forwards progress to
 * notifyProgress through the runner's executeMain. Cancellation is cooperative: abort() only sets
 * a flag that subclass loops poll through isCancelled().
 */
package com.galleza.mlearningx.tasks;

import com.galleza.mlearningx.App;

public abstract class BaseTask<T> implements TaskCallable<T> {

	private final TaskRunner taskRunner;

	protected volatile boolean running;
	private volatile boolean cancelled;
	protected String exceptionMessage = "";

	protected final String getExceptionMessage() {
		return exceptionMessage;
	}

	public static final int ERROR = 0;
	public static final int SUCCESS = 1;

	protected final Integer[] progress = { 0, 0, 0 };						//0 : cur contents | 1 : max contents | 2 : cur others

	public BaseTask() {
		taskRunner = App.taskRunner();
	}

	public BaseTask(TaskRunner taskRunner) {
		this.taskRunner = taskRunner;
	}

	@Override
	public boolean isCancelled() { return cancelled; }

	public void abort() { cancelled = true; }

	/**
	 * The result tells whether there was a task to abort, not whether it was running.
	 */
	public static boolean safeCancel(BaseTask task) {
		if (task != null) {
			task.abort();
			return true;
		}
		return false;
	}

	public boolean isRunning() { return running; }

	@Override
	public T call() throws Exception { return null; }

	@Override
	public void notifyProgress(Integer[] progress) {}

	protected void publishProgress(final Integer[] progress) {
		taskRunner.executeMain(this, () -> notifyProgress(progress));
	}

	@Override
	public void execute() {
		// A task built with a null runner does nothing when executed.
		if (taskRunner == null) return;
		taskRunner.executeAsync(this);
	}

	@Override
	public void onPreCall() {
		running = true;
	}

	@Override
	public void onPostCall(T t) {
		running = false;
	}

	@Override
	public void onCancelled() {
		running = false;
	}
}

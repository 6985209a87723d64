/*
 * Runs a TaskCallable's work off the main thread and delivers its outcome back on the main thread.
 * executeAsync calls onPreCall on the caller's thread, then hands a RunnableTask to a cached
 * thread pool. That task runs call() and posts a RunnableTaskForHandler to the main-looper
 * Handler. The handler calls onCancelled if the callable reports cancellation by then, and
 * otherwise calls onPostCall with the result. An exception from call() is only logged, and nothing
 * is posted back.
 */
package com.galleza.mlearningx.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class TaskRunner {
    private final Executor executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static class RunnableTaskForHandler<T> implements Runnable {
        private final TaskCallable<T> callable;
        private final T result;

        public RunnableTaskForHandler(TaskCallable<T> callable, T result) {
            this.callable = callable;
            this.result = result;
        }
        @Override
        public void run() {
            // Cancellation is checked on the main thread after call() has finished, so a task
            // cancelled while running gets onCancelled and its result is dropped.
            if (callable.isCancelled()) {
                callable.onCancelled();
            } else {
                callable.onPostCall(result);
            }
        }
    }
    public static class RunnableTask<T> implements Runnable {
        private final TaskCallable<T> callable;
        private final Handler handler;

        public RunnableTask(Handler handler, TaskCallable<T> callable) {
            this.handler = handler;
            this.callable = callable;
        }
        @Override
        public void run() {
            try {
                final T result = callable.call();
                handler.post(new RunnableTaskForHandler<>(callable, result));
            } catch (Exception e) {
                // When call() throws, neither onPostCall nor onCancelled runs for this task.
                Timber.e(e);
            }
        }
    }

    public void executeAsync(final TaskCallable callable) {
        try {
            callable.onPreCall();
            executor.execute(new RunnableTask<>(handler, callable));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public void executeMain(TaskCallable callable, Runnable runnable) {
        handler.removeCallbacks(runnable, callable);
        handler.post(runnable);
    }
}

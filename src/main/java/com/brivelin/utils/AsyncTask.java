/*
 * Runs a task's background work on a shared cached thread pool and delivers its result on the main
 * thread. A task can be executed only once and can be cancelled. execute marks the task started,
 * calls onPreExecute, then submits a runnable that records its worker thread so cancel can
 * interrupt it. The result is posted to the main Handler, where the cancelled flag, read at
 * delivery time, picks onCancelled or onPostExecute.
 */
package com.brivelin.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application's own background task, in the manner of android.os.AsyncTask: onPreExecute runs
 * on the calling thread, doInBackground on a worker thread, then onPostExecute (or onCancelled when
 * the task was cancelled) on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/**
	 * Cached pool: idle threads are reused and new ones are created as needed, so tasks never
	 * queue behind each other.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	private volatile boolean mCancelled = false;
	private volatile boolean mStarted = false;
	private volatile Thread mWorker;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled(Result result) {
	}

	/**
	 * Starts the task; a task runs only once.
	 */
	public final synchronized AsyncTask<Params, Progress, Result> execute(final Params... params) {
		if (mStarted) {
			throw new IllegalStateException("Cannot execute task: the task has already been executed");
		}
		mStarted = true;
		onPreExecute();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				mWorker = Thread.currentThread();
				try {
					// A task cancelled before its worker starts skips doInBackground and reaches
					// onCancelled with null.
					if (!mCancelled) {
						result = doInBackground(params);
					}
				} finally {
					mWorker = null;
					// Clears any interrupt left by cancel, so the pooled thread is not reused with
					// the flag still set.
					Thread.interrupted();
				}
				final Result finalResult = result;
				MAIN_HANDLER.post(new Runnable() {
					@Override
					public void run() {
						// Read on the main thread at delivery, so a cancel that arrives after
						// doInBackground returned still leads to onCancelled.
						if (mCancelled) {
							onCancelled(finalResult);
						} else {
							onPostExecute(finalResult);
						}
					}
				});
			}
		});
		return this;
	}

	/**
	 * Cancels the task: onPostExecute won't be called, onCancelled will be once it stops.
	 *
	 * @return false if the task was already cancelled
	 */
	public final synchronized boolean cancel(boolean mayInterruptIfRunning) {
		if (mCancelled) {
			return false;
		}
		mCancelled = true;
		Thread worker = mWorker;
		// mWorker is null before the worker starts and after doInBackground ends, so only a
		// running doInBackground can be interrupted.
		if (mayInterruptIfRunning && worker != null) {
			worker.interrupt();
		}
		return true;
	}
}

/*
 * Success and failure travel as a Message: its what picks the callback, and its obj is an Object[]
 * of status or error plus body. handleMessage unpacks it into onSuccess or onFailure.
 */
package com.brivelin.network.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the outcome of one AsyncHttpClient request. The client calls the send* methods on its
 * own thread. When the handler was made on a thread with a Looper, success and failure are handed
 * to that thread; made on a thread without one, they are handled inline on the request's thread.
 * Subclasses may override the send* methods to act on the request's thread instead.
 */
public abstract class AsyncHttpResponseHandler {

	private static final int SUCCESS_MESSAGE = 0;
	private static final int FAILURE_MESSAGE = 1;

	/**
	 * Null when the constructing thread has no Looper.
	 */
	private final Handler handler;

	/**
	 * The Looper is taken at construction, so the handler must be built on the thread that should
	 * receive the callbacks.
	 */
	public AsyncHttpResponseHandler() {
		Looper looper = Looper.myLooper();
		if (looper != null) {
			handler = new Handler(looper) {
				@Override
				public void handleMessage(Message msg) {
					AsyncHttpResponseHandler.this.handleMessage(msg);
				}
			};
		} else {
			handler = null;
		}
	}

	/**
	 * Called with the body of a 2xx answer.
	 */
	public void onSuccess(int statusCode, String content) {
	}

	/**
	 * Called when the request failed. Does nothing by default.
	 */
	public void onFailure(Throwable error) {
	}

	/**
	 * Called when the request failed, with the body of the answer if there was one.
	 */
	public void onFailure(Throwable error, String content) {
		// Subclasses that need the error body override this overload; the default drops the body.
		onFailure(error);
	}

	protected void sendSuccessMessage(int statusCode, String responseBody) {
		sendMessage(SUCCESS_MESSAGE, new Object[] { statusCode, responseBody });
	}

	protected void sendFailureMessage(Throwable e, String responseBody) {
		sendMessage(FAILURE_MESSAGE, new Object[] { e, responseBody });
	}

	/**
	 * Sent once at the end of every request, whatever its outcome, on the request's thread.
	 */
	protected void sendFinishMessage() {
	}

	private void sendMessage(int what, Object[] response) {
		// Message.obtain accepts a null target; in that case the message is handled inline on the
		// calling thread.
		Message msg = Message.obtain(handler, what, response);
		if (handler != null) {
			handler.sendMessage(msg);
		} else {
			handleMessage(msg);
		}
	}

	private void handleMessage(Message msg) {
		Object[] response = (Object[]) msg.obj;
		// An unknown what matches no case and is ignored.
		switch (msg.what) {
		case SUCCESS_MESSAGE:
			// The status was boxed into the array, so this cast unboxes it back to an int.
			onSuccess((Integer) response[0], (String) response[1]);
			break;
		case FAILURE_MESSAGE:
			onFailure((Throwable) response[0], (String) response[1]);
			break;
		}
	}
}

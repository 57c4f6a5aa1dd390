package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * Stands in for the Facebook SDK 3.x Request (sign-in service, see Session): the "me" request
 * answers the user signed in to the session, or null when the session is not open.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Answers the requests later on the main thread, as the SDK does once its calls return.
	 */
	public static void executeBatchAsync(final Request... requests) {
		// No Graph call is made and nothing is returned; the SDK sends the batch and returns a
		// RequestAsyncTask.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					GraphUser user = request.session != null && request.session.isOpened() ? request.session.getUser() : null;
					request.callback.onCompleted(user, new Response());
				}
			}
		});
	}
}

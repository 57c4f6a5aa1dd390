package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the Facebook SDK 3.x Session (Facebook sign-in service, not available here): a
 * plain stand-in. A session opens when asked, as the Facebook account signed in on the device,
 * which a test's or a run's own call sets with setSignedInUser. With none set, opening fails as a
 * refused login would. The access token is made on the device.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private String applicationId;

		/**
		 * The context is ignored, so an application id not set with setApplicationId stays null,
		 * where the SDK reads it from the manifest's metadata.
		 */
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * There is no Facebook app to sign in through, so every behaviour signs in alike.
		 */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		/**
		 * The stand-in's account grants whatever is asked for.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	private static Session activeSession;
	private static volatile GraphUser signedInUser;

	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private GraphUser user;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Stand-in only: the Facebook account that accepts the next logins; null makes them fail.
	 */
	public static void setSignedInUser(GraphUser user) {
		signedInUser = user;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens the session as the signed-in account. The outcome reaches the request's callback later
	 * on the main thread, as it would once the login screen closed.
	 */
	public void openForRead(OpenRequest openRequest) {
		// The current state is not checked, so a session already opened or closed opens again
		// here, while the SDK throws UnsupportedOperationException unless the session is new.
		if (openRequest.callback != null) {
			callbacks.add(openRequest.callback);
		}
		Exception exception = null;
		user = signedInUser;
		if (user != null) {
			accessToken = "CAAC" + UUID.randomUUID().toString().replace("-", "");
			state = SessionState.OPENED;
		} else {
			state = SessionState.CLOSED_LOGIN_FAILED;
			exception = new Exception("The Facebook login was refused");
		}
		notifyCallbacks(exception);
	}

	public void closeAndClearTokenInformation() {
		boolean wasOpened = state.isOpened();
		state = SessionState.CLOSED;
		accessToken = null;
		user = null;
		if (wasOpened) {
			notifyCallbacks(null);
		}
	}

	private void notifyCallbacks(final Exception exception) {
		final SessionState newState = state;
		final List<StatusCallback> toCall = new ArrayList<StatusCallback>(callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : toCall) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	/**
	 * There is no login screen whose result could come back, so no result is taken.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getApplicationId() {
		return applicationId;
	}

	GraphUser getUser() {
		return user;
	}
}

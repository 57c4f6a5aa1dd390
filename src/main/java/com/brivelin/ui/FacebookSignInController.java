/*
 * Drives Facebook sign-in and sign-out for a host activity through ordered broadcasts.
 * callFacebookLogin and callFacebookLogout send intents that the receiver added by
 * registerReceiver catches and aborts. On login it opens a fresh Facebook session; on logout it
 * closes the session and deletes the backend service. A successful login stores the Graph user in
 * the static validUser, which registerFacebookService later sends with the session token to add
 * the service on the backend. Both backend calls share onServiceResponse, which updates the
 * central user and reports to the host on the UI thread. The host is held weakly, so every step
 * first checks that it still exists and does nothing once it is gone.
 */
package com.brivelin.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.Service;
import com.brivelin.model.User;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.utils.Constants;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.UUID;

/**
 * Inner controller to handle the Facebook activity.
 */
public class FacebookSignInController {
	private static final String TAG = FacebookSignInController.class.getSimpleName();

	public static final String EXTRA_CANDIDATE_ID = "fbid";
	public static final String EXTRA_CANDIDATE_EMAIL = "candidate";
	public static final String EXTRA_CANDIDATE_FIRSTNAME = "firstname";
	public static final String EXTRA_CANDIDATE_LASTNAME = "lastname";
	public static final String EXTRA_CANDIDATE_ACCESS = "access";

	/**
	 * Ordered broadcasts reach higher priorities first, so priority 1 lets this receiver run, and
	 * abort, before receivers left at the default 0.
	 */
	private static final int DEFAULT_ACTION_PRORITY = 1;

	/** Per-process token that ties the logout broadcast to callFacebookLogout. */
	private static final String LOGOUT_TOKEN = UUID.randomUUID().toString();
	/**
	 * Extra key for LOGOUT_TOKEN; the receiver ignores logout intents whose value differs from
	 * this process's token.
	 */
	private static final String EXTRA_LOGOUT_TOKEN = "BROADCAST_LOGOUT_TOKEN";

	/**
	 * Held weakly so the controller never keeps the activity alive; each use checks get() for null
	 * and skips the work if it is.
	 */
	private WeakReference<BrivelinFacebookActivity> hostActivity;

	/**
	 * Static, so it is shared by every controller in the process; it is set only when the /me
	 * request succeeds and is read by getValidUser and registerFacebookService.
	 */
	private static GraphUser validUser;

	/**
	 * Carries the relogin request from performFacebookLogout to the backend response; both
	 * response callbacks reset it to false so a later response cannot trigger a login.
	 */
	private boolean shouldAutoLogin = false;

	public FacebookSignInController(BrivelinFacebookActivity pFacebookActivity) {
		hostActivity = new WeakReference<BrivelinFacebookActivity>(pFacebookActivity);
	}

	public static GraphUser getValidUser() {
		return validUser;
	}

	/**
	 * Forwards activity results to the active session so it can finish the login that openForRead
	 * started; with no active session the result is dropped.
	 */
	public void onActivityResult(Activity pActivity, int requestCode, int resultCode, Intent intent) {
		Session oSession = Session.getActiveSession();
		if (oSession != null) {
			oSession.onActivityResult(pActivity, requestCode, resultCode, intent);
		}
	}

	/**
	 * The broadcast goes to the highest-priority receiver first, and that receiver aborts it, so
	 * one registered controller handles each request.
	 */
	public static final void callFacebookLogin(Context pContext) {
		Intent oActionIntent = new Intent("com.brivelin.android.BROADCAST_SHOULD_LOGIN_FACEBOOK");
		pContext.sendOrderedBroadcast(oActionIntent, null);
	}

	private void presentFacebookLogin() {
		BrivelinFacebookActivity oFb = hostActivity.get();
		if (oFb != null) {
			Activity context = oFb.getBaseActivity();
			// A new session is built on every login instead of reusing the active one; if it is
			// already opened, its token is cleared first so login always starts from scratch.
			Session oSession = new Session.Builder(context).setApplicationId(context.getString(R.string.app_facebook_id)).build();

			if (oSession.isOpened()) {
				oSession.closeAndClearTokenInformation();
			}
			// Must become the active session before opening, because onActivityResult and the
			// status callback both read Session.getActiveSession().
			Session.setActiveSession(oSession);

			/* Open the session asking for the read permissions. */
			Session.OpenRequest openRequest = new Session.OpenRequest(context).setCallback(statusCallback);

			int fbAppVersion = Utils.getFbAppVersion(oFb.getBaseActivity().getApplicationContext());

			// Installed Facebook app versions up to 40477 get SUPPRESS_SSO; for example 40000
			// does, while 50000 or a returned -1 keep the default login behaviour.
			if (fbAppVersion <= 40477 && fbAppVersion != -1)
				openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);

			openRequest.setPermissions(Arrays.asList(Constants.APP_FACEBOOK_PERMISSIONS));
			oSession.openForRead(openRequest);
		}
	}

	/** Callbacks wrapper for the login process. */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			// Called on each session state change; without a host there is nothing to report to,
			// so the change is ignored.
			final BrivelinFacebookActivity oFacebookHost = hostActivity.get();

			if (oFacebookHost != null) {
				final Activity context = oFacebookHost.getBaseActivity();
				boolean bCanceled = false;
				boolean bFault = false;
				if (exception != null) {
					Log.e(TAG, "Failed to log in with Facebook", exception);
					bFault = true;
				} else if (session.isOpened()) {
					// Once the session is open, the current user is fetched; its result arrives
					// asynchronously in onCompleted.
					Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {

						@Override
						public void onCompleted(final GraphUser user, Response response) {
							// The callback is removed after the first result so later state
							// changes of the same session do not send another /me request.
							session.removeCallback(statusCallback);
							context.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									oFacebookHost.hideProgressDialog();

									/* If the session is open presented a success message */
									Session activeSession = Session.getActiveSession();
									// The session is checked again because it may have been closed
									// while the request ran; a null user is also treated as a
									// fault.
									if (activeSession == null || !activeSession.isOpened() || user == null) {
										oFacebookHost.facebookSignInFault();
									} else {
										validUser = user;
										oFacebookHost.facebookSignInSuccess();
									}
								}
							});
						}
					});

					// The dialog shown here is hidden by the onCompleted runnable, whatever the
					// outcome.
					oFacebookHost.showProgressDialog();
					Request.executeBatchAsync(request);
				}

				// States that are neither opened nor failed, such as opening, leave the callback
				// in place so the next state change is still seen.
				if (bFault) {
					oFacebookHost.facebookSignInFault();
					session.removeCallback(this);
				} else if (bCanceled) {
					oFacebookHost.facebookSignInCanceled();
					session.removeCallback(this);
				}
			}
		}
	};

	private void performFacebookLogout(boolean shouldLogin) {
		// Only acts when the central store holds a valid Facebook service; otherwise no dialog is
		// shown and no backend call is made.
		final Service oFacebook = BriveLinCentral.getInstance().getService("facebook");

		/* Only a valid Facebook service is logged out */
		if (oFacebook != null && oFacebook.valid) {
			BrivelinFacebookActivity oFacebookHost = hostActivity.get();
			Activity context = null;
			if (oFacebookHost != null) {
				oFacebookHost.showProgressDialog();
				context = oFacebookHost.getBaseActivity();
			}

			/*
			 * Without a context the session cannot be closed, so nothing
			 * is done.
			 */
			if (context != null) {
				// A session built with the app id is closed to clear the cached token, and the
				// active session is set to null so a late onActivityResult is ignored.
				Session session = new Session.Builder(context).setApplicationId(context.getString(R.string.app_facebook_id)).build();
				if (session != null) {
					session.closeAndClearTokenInformation();
					Session.setActiveSession(null);
				}

				/* Remember whether to log in again once the service is removed */
				shouldAutoLogin = shouldLogin;

				/* Remove the service on the backend */
				BriveLinRestClient.deleteService(oFacebook.serviceId, onServiceResponse);
			}
		}
	}

	/** Callback for the service response */
	private BackendResponseHandler onServiceResponse = new BackendResponseHandler() {

		// Shared by addService and deleteService: the reply is parsed as the updated User, stored
		// centrally, and then the host is told the add succeeded if the Facebook service is valid,
		// or that sign-out succeeded otherwise.
		@Override
		public void onSuccess(JsonElement response) {
			BrivelinFacebookActivity oFacebookHost = hostActivity.get();
			if (oFacebookHost != null) {
				final Activity context = oFacebookHost.getBaseActivity();
				final BrivelinFacebookActivity baseHost = oFacebookHost;
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						baseHost.hideProgressDialog();
					}
				});

				/* The response is the details of the user service list */
				final Gson gson = new Gson();
				final User user = gson.fromJson(response, User.class);
				try {
					// An IllegalArgumentException from storing the user or refreshing sources is
					// routed to onFailure below.
					BriveLinCentral.getInstance().setUser(user);
					BriveLinRestClient.refreshSources();

					// Copied now because shouldAutoLogin is reset at the end of this method,
					// before the posted runnable runs on the UI thread.
					final boolean relogin = shouldAutoLogin;
					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Service facebook = BriveLinCentral.getInstance().getService("facebook");
							if (facebook != null && facebook.valid) {
								baseHost.addFacebookServiceSuccess();
							} else {
								baseHost.facebookSignOutSuccess();

								if (relogin) {
									presentFacebookLogin();
								}
							}
						}
					});
				} catch (IllegalArgumentException oExec) {
					// Logs the user text and the stack frame of this method before the failure
					// path runs.
					MixpanelProvider.getAndroid().trackNastyError("items_info_is_null", "User is " + user.toString() +"; attempted from "+new Throwable().getStackTrace()[0]);
					onFailure(oExec);
				}
			}

			// Reset even when the host is gone, so a stale relogin request cannot survive to a
			// later response.
			shouldAutoLogin = false;
		}

		@Override
		public void onFailure(final Throwable e) {
			// Read before posting: a still-valid service means an add failed, otherwise a sign-out
			// failed.
			final Service facebook = BriveLinCentral.getInstance().getService("facebook");
			BrivelinFacebookActivity oFacebookHost = hostActivity.get();
			if (oFacebookHost != null) {
				final Activity context = oFacebookHost.getBaseActivity();
				final BrivelinFacebookActivity baseHost = oFacebookHost;
				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						baseHost.hideProgressDialog();
						if (facebook != null && facebook.valid) {
							baseHost.addFacebookServiceFault(e);
						} else {
							baseHost.facebookSignOutFault(e);
						}
					}
				});
			}

			/* Close the Facebook session whatever the backend answered */
			Session oSession = Session.getActiveSession();
			if (oSession != null) {
				oSession.closeAndClearTokenInformation();
				Session.setActiveSession(null);
			}

			shouldAutoLogin = false;
		}
	};

	/**
	 * Logout with no login afterwards.
	 */
	public static void callFacebookLogout(Context pContext) {
		callFacebookLogout(pContext, false);
	}

	public static void callFacebookLogout(Context pContext, boolean shouldLogin) {
		Intent oActionIntent = new Intent("com.brivelin.android.BROADCAST_SHOULD_LOGOUT_FACEBOOK");
		oActionIntent.putExtra("BROADCAST_LOGOUT_WITH_RELOGIN", shouldLogin);
		// The token lets the receiver accept only logout intents built by this method in this
		// process.
		oActionIntent.putExtra(EXTRA_LOGOUT_TOKEN, LOGOUT_TOKEN);
		pContext.sendOrderedBroadcast(oActionIntent, null);
	}

	private BroadcastReceiver actionBrodacastReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			final String action = pIntent.getAction();
			if (action.equals("com.brivelin.android.BROADCAST_SHOULD_LOGOUT_FACEBOOK")) {
				// Intents without the matching token return before abortBroadcast, so they still
				// reach lower-priority receivers.
				if (!LOGOUT_TOKEN.equals(pIntent.getStringExtra(EXTRA_LOGOUT_TOKEN))) {
					return;
				}
				abortBroadcast();
				boolean isRelogin = pIntent.getBooleanExtra("BROADCAST_LOGOUT_WITH_RELOGIN", false);
				performFacebookLogout(isRelogin);
			} else if (action.equals("com.brivelin.android.BROADCAST_SHOULD_LOGIN_FACEBOOK")) {
				// Login intents carry no token and are always taken and aborted here.
				abortBroadcast();

				presentFacebookLogin();
			}
		}
	};

	/**
	 * Must be paired with unregisterReceiver on the same activity; if the host is gone nothing is
	 * registered, and Android throws IllegalArgumentException when unregistering a receiver that
	 * was never registered.
	 */
	public void registerReceiver() {
		BrivelinFacebookActivity fd = hostActivity.get();
		if (fd != null) {
			final IntentFilter actionFilter = new IntentFilter("com.brivelin.android.BROADCAST_SHOULD_LOGOUT_FACEBOOK");
			actionFilter.addAction("com.brivelin.android.BROADCAST_SHOULD_LOGIN_FACEBOOK");
			actionFilter.setPriority(DEFAULT_ACTION_PRORITY);
			fd.getBaseActivity().registerReceiver(actionBrodacastReciver, actionFilter);
		}
	}

	public void unregisterReceiver() {
		BrivelinFacebookActivity fd = hostActivity.get();
		if (fd != null) {
			fd.getBaseActivity().unregisterReceiver(actionBrodacastReciver);
		}
	}

	/**
	 * Needs both an open active session and a validUser from an earlier login; if either is
	 * missing, nothing is sent and no dialog appears.
	 */
	public void registerFacebookService() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			if (validUser != null) {
				BrivelinFacebookActivity oFacebookHost = hostActivity.get();
				if (oFacebookHost != null) {
					oFacebookHost.showProgressDialog();
				}
				BriveLinRestClient.addService("facebook", String.valueOf(validUser.getId()), session.getAccessToken(), validUser.getUsername(), validUser.getName(), session.getApplicationId(), onServiceResponse);
			}
		}
	}
}

/*
 * Shows four checkboxes for promotional and digest notifications by email and by Android push,
 * where a checked box means the user is not opted out. The boxes are filled from the user stored
 * in BriveLinCentral, and each toggle sends the full set of unchecked types to the backend. A true
 * answer stores the new opt-outs on the user and redraws the boxes; a false answer or a failed
 * request redraws them from the stored user, which undoes the toggle.
 */
package com.brivelin.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.OptedOutNotifications;
import com.brivelin.model.OptedOutNotifications.NotificationType;
import com.brivelin.model.Skeleton;
import com.brivelin.model.User;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.utils.Utils;

import java.util.ArrayList;

public class SubscribeSettingsFragment extends SherlockFragment {

	private static final String TAG = SubscribeSettingsFragment.class.getSimpleName();

	private CheckBox emailPromo;
	private CheckBox emailDigest;
	private CheckBox pushPromo;
	private CheckBox pushDigest;

	/**
	 * Shared by all four boxes; it is detached whenever the boxes are set from code, so only the
	 * user's taps reach the backend.
	 */
	private OnCheckedChangeListener listener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			commitSubscribeOptions();
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_notification_settings, null);
		prepareOptions(rootView);
		return rootView;
	}

	private void prepareOptions(View rootView) {
		emailPromo = (CheckBox) rootView.findViewById(R.id.settings_subscribe_email_promo);
		emailDigest = (CheckBox) rootView.findViewById(R.id.settings_subscribe_email_digest);
		pushPromo = (CheckBox) rootView.findViewById(R.id.settings_subscribe_push_promo);
		pushDigest = (CheckBox) rootView.findViewById(R.id.settings_subscribe_push_digest);
		updateCheckBoxState();
	}

	private void updateCheckBoxState() {
		Skeleton data = BriveLinCentral.getData();
		OptedOutNotifications ooNotificaiton = data.user.optedOutNotifications;
		prepareTypeOptions(emailPromo, emailDigest, ooNotificaiton.EMAIL);
		prepareTypeOptions(pushPromo, pushDigest, ooNotificaiton.ANDROID_PUSH);
	}

	private void prepareTypeOptions(CheckBox chbxPromo, CheckBox chbxDigest, ArrayList<NotificationType> notifications) {
		// Setting the boxes below would otherwise fire the listener and send a request for each
		// change.
		chbxPromo.setOnCheckedChangeListener(null);
		chbxDigest.setOnCheckedChangeListener(null);

		// Both boxes start checked, and each type found in the opt-out list clears its box: a list
		// holding only DIGEST leaves promotional checked and clears digest. A null list leaves
		// both boxes checked.
		boolean promotional = true;
		boolean digest = true;
		if (notifications != null) {
			for (NotificationType nt : notifications) {
				switch (nt) {
					case DIGEST:
						digest = false;
						break;
					case PROMOTIONAL:
						promotional = false;
						break;
				}
			}
		}
		chbxPromo.setChecked(promotional);
		chbxDigest.setChecked(digest);

		chbxPromo.setOnCheckedChangeListener(listener);
		chbxDigest.setOnCheckedChangeListener(listener);
	}

	private void commitSubscribeOptions() {
		// Each list has room for every notification type. Each unchecked box adds its type, so
		// unchecking only the email digest box sends [DIGEST] for email and an empty list for
		// push.
		final int length = NotificationType.values().length;
		final ArrayList<NotificationType> emailUnsubscre = new ArrayList<NotificationType>(length);
		final ArrayList<NotificationType> pushUnsubscre = new ArrayList<NotificationType>(length);

		if (!emailPromo.isChecked()) {
			emailUnsubscre.add(NotificationType.PROMOTIONAL);
		}
		if (!emailDigest.isChecked()) {
			emailUnsubscre.add(NotificationType.DIGEST);
		}
		if (!pushPromo.isChecked()) {
			pushUnsubscre.add(NotificationType.PROMOTIONAL);
		}
		if (!pushDigest.isChecked()) {
			pushUnsubscre.add(NotificationType.DIGEST);
		}

		BriveLinRestClient.unsubscribeNotifications(getActivity().getApplicationContext(), emailUnsubscre, pushUnsubscre,
		        new BackendResponseHandler() {

			        @Override
			        public void onSuccess(final JsonElement response) {
				        // The answer comes on the request's thread; the boxes are touched on the
				        // main thread
				        Utils.postAsync(new Runnable() {
					        @Override
					        public void run() {
						        onAnswer(response);
					        }
				        });
			        }

			        private void onAnswer(JsonElement response) {
				        // The backend answers with a boolean, and only true updates the stored
				        // user.
				        if (response.getAsBoolean()) {
					        OptedOutNotifications optedOut = new OptedOutNotifications(emailUnsubscre,
					                pushUnsubscre);
					        BriveLinCentral instance = BriveLinCentral.getInstance();
					        User user = BriveLinCentral.getData().user;
					        user.optedOutNotifications = optedOut;
					        instance.setUser(user);
					        // Redrawing from the newly stored user also reattaches the listener.
					        updateCheckBoxState();
				        } else {
				        	Log.e(TAG, "Failed to commit user notification options. Server responded " + response);
							doFallback();
				        }
			        }

			        @Override
			        public void onFailure(Throwable e) {
				        super.onFailure(e);
				        Log.e(TAG, "Failed to commit user notification options", e);
				        Utils.postAsync(new Runnable() {
					        @Override
					        public void run() {
						        // Runs on the main thread, like onAnswer, because it sets the
						        // boxes.
						        doFallback();
					        }
				        });
			        }
		        });

	}

	/**
	 * Resets the boxes to the stored opt-outs, dropping the toggle the backend did not accept.
	 */
	private void doFallback() {
		updateCheckBoxState();
	}

}

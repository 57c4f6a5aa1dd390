/*
 * Post-signup screen where the user sets gallery sync, connects or disconnects Facebook and
 * Instagram, can ask for the desktop uploader link by email, and then starts the main app. Each
 * checkbox starts from the state stored in BriveLinCentral. Taps on the Facebook and Instagram
 * boxes start a login or logout and put the box back to its earlier state, so the box only changes
 * when a later callback or refresh writes the real connection state. The back key is consumed, so
 * the Start button is the only way forward, and it finishes this activity after launching
 * ActionActivity.
 */
package com.brivelin.ui.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.facebook.Session;
import com.google.gson.JsonElement;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.model.Service;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.responsehandler.DeleteInstagramResponseHandler;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.BaseAuthorizedActivity;
import com.brivelin.ui.FacebookSignInController;
import com.brivelin.ui.InstagramAuthenticationDialog;
import com.brivelin.utils.Partnerships;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.HashMap;
import java.util.Map;

public class ConnectionsActivity extends BaseAuthorizedActivity implements InstagramAuthenticationDialog.InstagramAuthenticationDialogResultReceiver {
	/**
	 * Static and set in onCreate; it is what the Facebook login and logout helpers receive, and it
	 * stays null until onCreate has run.
	 */
	private static Activity activity;

	private static final String TAG = ConnectionsActivity.class.getSimpleName();
	
	private static final String INSTAGRAM_DIALOG_TAG = InstagramAuthenticationDialog.class.getSimpleName();
	
	@Override
	public void facebookSignInCanceled() {
		super.facebookSignInCanceled();
		MixpanelProvider.getAndroid(this).trackEvent("firsttime_facebook_cancel");
	}

	@Override
	public void addFacebookServiceSuccess() {
		MixpanelProvider.getAndroid(this).trackEvent("firsttime_facebook_success");
		super.addFacebookServiceSuccess();
		final Session activeSession = Session.getActiveSession();
		// Checked only when a Facebook session exists and is open, so a success callback with no
		// open session still clears the box.
		updateFacebookCheckbox(activeSession != null && activeSession.getState().isOpened());
	}
	
	@Override
	public void addFacebookServiceFault(Throwable e) {
		MixpanelProvider.getAndroid(this).trackEvent("firsttime_facebook_fail");
		super.addFacebookServiceFault(e);
	}
	
	@Override
	public void facebookSignOutSuccess(){
        super.facebookSignOutSuccess();
        // The base sign-out handling runs before the box is cleared.
        updateFacebookCheckbox(false);
	}
	
	@Override
	public void facebookSignOutFault(Throwable e){
        super.facebookSignOutFault(e);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        activity = this;

		setContentView(R.layout.activity_connections);
		
		Button startApp = (Button) findViewById(R.id.button_start);
		startApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActualApplication();			
			}
		});
		
		View emailDesktopBox = findViewById(R.id.email_me_the_link_box);
		// For the Airtel partner the box is hidden with INVISIBLE, so it still takes layout space,
		// and it gets no click listener.
		if (Partnerships.belongsToPartner(Partnerships.Partner.AIRTEL)) {
			emailDesktopBox.setVisibility(View.INVISIBLE);
		} else {
			emailDesktopBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Both callbacks switch to the UI thread with runOnUiThread before showing a
					// Toast; failure also logs the exception.
					BriveLinRestClient.emailAboutDesktopUploader(new BackendResponseHandler() {
						@Override
						public void onSuccess(JsonElement response) {
							ConnectionsActivity.this.runOnUiThread(new Runnable () {
								public void run () {
									// a quick special mixpanel tracking
									Map<String, Object> properties = new HashMap<String, Object>();
									properties.put("email_desktop_uploader_from", "welcome_screen");
									MixpanelProvider.getAndroid(ConnectionsActivity.this).trackEvent("email_desktop_uploader", properties);
									Toast.makeText(ConnectionsActivity.this, R.string.firsttime_uploader_email_ok,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
						@Override
						public void onFailure(final Throwable e) {
							ConnectionsActivity.this.runOnUiThread(new Runnable () {
								public void run () {
									Log.e(ConnectionsActivity.this.getClass().getSimpleName(), "The e-mail failed to get sent", e);
									Toast.makeText(ConnectionsActivity.this, R.string.firsttime_uploader_email_fail,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
				}
			});
		}
		prepairGalery();
        prepairFB();
		prepairInstagram();
	}
	
	private void prepairGalery() {
		CheckBox mCheck_Gallery = (CheckBox) findViewById(R.id.settings_item_sync_gallery_checkbox);
    	// Starts from the stored setting; each click writes the box's new state back with
    	// setGallerySync.
    	mCheck_Gallery.setChecked(BriveLinCentral.isGallerySync());

    	mCheck_Gallery.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// By the time onClick runs, CompoundButton has already toggled the box, so checked
				// here means the user just turned sync on.
				if (((CheckBox) v).isChecked()) {
					MixpanelProvider.getAndroid().trackEvent("settings_resume_sync_gallery_click", "settings_pause_resume_sync_gallery_clicked_from", TAG);
				} else {
					MixpanelProvider.getAndroid().trackEvent("settings_pause_sync_gallery_click", "settings_pause_resume_sync_gallery_clicked_from", TAG);
				}
				BriveLinCentral.setGallerySync(((CheckBox) v).isChecked());
			}
		});
	}

    private void prepairFB() {
        final CheckBox checkbox = (CheckBox) findViewById(R.id.settings_item_facebook_checkbox);

        checkbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox ch = (CheckBox)v;
                // The box has already toggled, so negating it recovers the state before the tap.
                // Example: box was checked (connected), the tap unchecks it, isChecked becomes
                // true, logout is called, and the box is set back to checked.
                boolean isChecked = !ch.isChecked();
                if (isChecked) {
                    ConnectionsActivity.this.onClickFacebookLogout();
                } else  {
                    ConnectionsActivity.this.onClickFacebookLogin();
                }
                // Reverts the automatic toggle; addFacebookServiceSuccess and
                // facebookSignOutSuccess set the final state.
                ch.setChecked(isChecked);
            }
        });
        Service oFacebook = BriveLinCentral.getInstance().getService("facebook");
        // Connected means the stored service exists, is valid and is not expired; the same rule is
        // used for Instagram.
        checkbox.setChecked(oFacebook != null && oFacebook.valid && !BriveLinCentral.getInstance().isServiceExpired(oFacebook));
    }
	
    private void prepairInstagram() {
        final CheckBox checkbox = (CheckBox) findViewById(R.id.settings_item_instagram_checkbox);

        checkbox.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			CheckBox ch = (CheckBox)v;
    			// Same inversion as the Facebook box; the final state comes from updateInstagram.
    			boolean isChecked = !ch.isChecked();
                if (isChecked) {
                    ConnectionsActivity.this.onClickInstagramLogout();
                } else  {
                    ConnectionsActivity.this.onClickInstagramLogin();
    			}
    			ch.setChecked(isChecked);
    		}
    	});
        Service oInstagram = BriveLinCentral.getInstance().getService("instagram");
        checkbox.setChecked(oInstagram != null && oInstagram.valid && !BriveLinCentral.getInstance().isServiceExpired(oInstagram));
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Also passes every activity result to the active Facebook session so a login started from
		// this screen can complete.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the key as handled, so super never sees it and the activity stays
		// open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // the back key is swallowed on this screen
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	private void onClickFacebookLogin() {
        if (activity != null) {
		    MixpanelProvider.getAndroid(activity).trackEvent("firsttime_facebook_login_click");
        }
		FacebookSignInController.callFacebookLogin(activity);
	}
	
	private void onClickFacebookLogout() {
		FacebookSignInController.callFacebookLogout(activity);
	}
	
	private void updateFacebookCheckbox(boolean state) {
		((CheckBox) findViewById(R.id.settings_item_facebook_checkbox)).setChecked(state);
	}

    /**
     * Re-reads Instagram's stored state with the same valid-and-not-expired rule used in
     * prepairInstagram.
     */
    private void updateInstagram() {
        final Service service = BriveLinCentral.getInstance().getService("instagram");
        final boolean isConnected = service != null && service.valid && !BriveLinCentral.getInstance().isServiceExpired(service);
        ((CheckBox)findViewById(R.id.settings_item_instagram_checkbox)).setChecked(isConnected);
    }

	private void onClickInstagramLogin() {
		InstagramAuthenticationDialog dialog = new InstagramAuthenticationDialog();
		// The dialog reports back through sentAuthResult, which refreshes the checkbox.
		dialog.setResultReceiver(this);
		dialog.show(getSupportFragmentManager(), INSTAGRAM_DIALOG_TAG);
	}

	private void onClickInstagramLogout() {
        final Service instagramService = BriveLinCentral.getInstance().getService("instagram");
        // With no stored Instagram service no request is made, and the box keeps the state
        // restored in the click handler.
        if (instagramService != null) {
            BriveLinRestClient.deleteService(instagramService.serviceId, new DeleteInstagramResponseHandler () {
                @Override
                public void onSuccess(JsonElement response) {
                    super.onSuccess(response);
                    // Success and failure both refresh from BriveLinCentral, posted through
                    // Utils.postAsync, so the box shows whatever state is now stored.
                    Utils.postAsync(new Runnable() {
                        @Override
                        public void run() {
                            updateInstagram();
                        }
                    });
                }

                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                    Utils.postAsync(new Runnable() {
                        @Override
                        public void run() {
                            updateInstagram();
                        }
                    });
                }
            });
        }
	}

	private void startActualApplication () {
		// Sends the signup broadcast, opens ActionActivity, then finishes so this screen is not
		// kept behind it.
		Utils.sendBroadcast(this, "com.brivelin.android.SIGNUP");
		
		Intent intent = new Intent (this, ActionActivity.class);			
		startActivity(intent);
		
		finish();
	}
	
	@Override
	public void sentAuthResult(int resultCode) {
		if (Activity.RESULT_OK == resultCode) {
			Log.w(TAG, "Instagram is successfully connected.");	
		} else {
			Log.w(TAG, "Instagram dialog has been canceled.");
		}
		// Refreshes in both cases, because a cancel still has to leave the box matching the stored
		// state.
		updateInstagram();
	}	
}

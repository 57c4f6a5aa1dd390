/*
 * Walks a newly signed-up user through the connections screen in one test: toggling gallery sync,
 * mailing the desktop link, connecting and disconnecting Facebook, then pressing start. Each step
 * checks both the screen and the app's stored state, the backend's mail outbox or the broadcasts
 * sent, and steps that reach the backend are awaited with waitFor.
 */
package com.brivelin.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.ui.ActionActivity;
import com.facebook.Session;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsActivityTest extends BackendTestBase {

	@After
	public void signOutOfFacebook() {
		// Clears the Facebook user set inside the test so it cannot reach other tests; JUnit runs
		// this before the base class's signOut.
		Session.setSignedInUser(null);
		Session.setActiveSession(null);
	}

	@Test
	public void galleryLinkFacebookAndStart() throws Exception {
		final String email = signedUp();
		final ConnectionsActivity a = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();

		CheckBox gallery = (CheckBox) a.findViewById(R.id.settings_item_sync_gallery_checkbox);
		// Gallery sync starts on for a new user; two clicks turn it off and back on, and the
		// stored flag follows each click.
		assertTrue(gallery.isChecked());
		gallery.performClick();
		assertFalse(BriveLinCentral.isGallerySync());
		gallery.performClick();
		assertTrue(BriveLinCentral.isGallerySync());

		a.findViewById(R.id.email_me_the_link_box).performClick();
		// The mail request finishes asynchronously; its end is recognized by the success toast's
		// text.
		waitFor("the desktop link mail", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.getString(R.string.firsttime_uploader_email_ok).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The outbox is put in the failure message to show what was sent instead.
		assertTrue(server.outbox().toString(), server.outbox().contains(email + ": get the desktop uploader"));

		// Makes the Facebook sign-in return a user carrying this account's email.
		Session.setSignedInUser(FacebookSignInTest.facebookUser(email));
		final CheckBox facebook = (CheckBox) a.findViewById(R.id.settings_item_facebook_checkbox);
		facebook.performClick();
		waitFor("Facebook to connect", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return facebook.isChecked();
			}
		});
		// The stored facebook service entry is valid while connected and null once disconnected,
		// as the wait below relies on.
		assertTrue(BriveLinCentral.getInstance().getService("facebook").valid);
		assertTrue(SignUpActivityTest.hasAction(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents(),
				"com.brivelin.android.BROADCAST_LOGIN_FACEBOOK"));
		facebook.performClick();
		waitFor("Facebook to disconnect", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !facebook.isChecked() && BriveLinCentral.getInstance().getService("facebook") == null;
			}
		});

		// Start leads to the hub, sends the sign-up broadcast and finishes the connections screen.
		a.findViewById(R.id.button_start).performClick();
		assertEquals(ActionActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(SignUpActivityTest.hasAction(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents(),
				"com.brivelin.android.SIGNUP"));
		assertTrue(a.isFinishing());
	}
}

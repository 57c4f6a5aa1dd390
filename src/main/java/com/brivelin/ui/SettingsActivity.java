/*
 * Hosts one settings screen picked from the intent: onCreate reads an optional SettingsType extra
 * and puts the matching fragment into the content frame, while the action bar's back button closes
 * the screen with a slide animation.
 */
package com.brivelin.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;
import com.brivelin.lib.R;

public class SettingsActivity extends BaseAuthorizedActivity {

	public enum SettingsType {
		MAIN,
		SUBSCRIPTION,
		REDEEM_COUPON;
	}

	public static final String EXTRA_SETTINGS_TYPE = "EXTRA_SETTINGS_TYPE";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);

		CharSequence title = getString(R.string.menu_settings);
		UiUtils.configureActionBarWithBackButton(getSupportActionBar(), title);
		Fragment settingsFragment = null;
		// A missing extra gives null, which shows the general settings just as MAIN does; callers
		// pass the enum under EXTRA_SETTINGS_TYPE.
		SettingsType settingsType = (SettingsType) getIntent().getSerializableExtra(EXTRA_SETTINGS_TYPE);
		if (settingsType == null) {
			settingsFragment = new SettingsFragment();
		} else {
			switch (settingsType) {
				case SUBSCRIPTION:
					settingsFragment = new SubscribeSettingsFragment();
					break;
				case REDEEM_COUPON:
					settingsFragment = new RedeemCouponFragment();
					break;
				case MAIN:
				default:
					settingsFragment = new SettingsFragment();
			}
		}

		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, settingsFragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {

			case android.R.id.home:
				// When this object is an ActionActivity, the parent class handles the home button;
				// otherwise the screen finishes here and slides out to the right.
				if (!ActionActivity.class.isInstance(this)) {
					this.finish();
					overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
					res = true;
				} else {
					res = super.onOptionsItemSelected(item);
				}
				break;

			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}

}

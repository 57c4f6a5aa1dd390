package com.brivelin.ui.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.lib.R;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.BaseActivity;
import com.brivelin.utils.Partnerships;
import com.brivelin.utils.mixpanel.MixpanelConstants;
import com.brivelin.utils.mixpanel.MixpanelProvider;

/**
 * Launcher: the welcome slides a new user swipes through before signing up. A user with a stored
 * session goes straight on to the hub.
 */
public class WelcomeSlideActivity extends BaseActivity {
	/** Pages 0 to 2 present the app, page 3 is the "try it for free" slide. */
	private static final int PAGES = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!BriveLinCentral.isEmptyToken()) {
			startActivity(new Intent(this, ActionActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_welcome_slide);

		ViewPager pager = (ViewPager) findViewById(R.id.welcome_pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return WelcomeFragment.create(position);
			}

			@Override
			public int getCount() {
				return PAGES;
			}
		});

		findViewById(R.id.welcome_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionTryItForFree(MixpanelConstants.Android.PROPERTY_WELCOME_END_FROM_SKIP);
			}
		});

		MixpanelProvider.getAndroid(this).trackEvent(MixpanelConstants.Android.EVENT_WELCOME_START);
	}

	/**
	 * Ends the welcome and leads on to sign-up: the SMS verification first for a Globe SIM.
	 *
	 * @param from what the user tapped: "main_button", "image" or "skip_button"
	 */
	public void actionTryItForFree(String from) {
		MixpanelProvider.getAndroid(this).trackEvent(MixpanelConstants.Android.EVENT_WELCOME_END,
				MixpanelConstants.Android.PROPERTY_WELCOME_END_FROM, from);
		Class<?> next = Partnerships.belongsToPartnerPreSignup(this, Partnerships.Partner.GLOBE)
				? GlobePreSignUpActivity.class : SignUpActivity.class;
		startActivity(new Intent(this, next));
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		finish();
	}
}

/*
 * A trial prompt that is active only when the user belongs to neither of two partners and the base
 * conditions hold: a free plan on an even-numbered day. Its action switches the user to the trial
 * with a dialog. The first callback does nothing, and the second logs a failure.
 */
package com.brivelin.alert.impl;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.brivelin.lib.R;
import com.brivelin.ui.UiUtils;
import com.brivelin.utils.Partnerships;

public class TryForFreeAlert extends TryForFreeBaseAlert {
	private static final long serialVersionUID = 1L;
	private static final String TAG = TryForFreeAlert.class.getSimpleName();
	private static final String ID = "start_premium_trial";
	
	@Override
	public String getId() {
		return ID;
	}
	
	@Override
	public boolean isActive() {
		boolean notIndian = !Partnerships.belongsToPartner(Partnerships.Partner.AIRTEL);
		boolean notGlobe = !Partnerships.belongsToPartner(Partnerships.Partner.GLOBE);
		// The partner checks come first, and && short-circuits, so the base check runs only for
		// users outside both partners.
		return notIndian && notGlobe && super.isActive();
	}
	
	@Override
	public Runnable getAction(final Activity callingActivity) {
		return new Runnable() {
			@Override
			public void run() {
				UiUtils.switchToTrialAndShowDialog(callingActivity, new Runnable() {
					@Override
					public void run() {
					}
				}, new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "Failed to switch plans");
					}
				});
			}
		};
	}
	
	@Override
	public String getMainText(Resources resources) {
		return resources.getString(R.string.alert_start_premium_trial_main_text);
	}
	
	@Override
	public String getActionText(Resources resources) {
		return resources.getString(R.string.alert_start_premium_trial_action_text);
	}
}

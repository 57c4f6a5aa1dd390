/*
 * Package-private base for trial prompts that fixes them as top-bar, medium-precedence and static.
 * It is active only on the free plan and on even-numbered days since account activation.
 */
package com.brivelin.alert.impl;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.alert.AlertType;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.model.SubscriptionPlan;

abstract class TryForFreeBaseAlert extends GoToPlansAlert {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isActive() {
		boolean show;
		BriveLinCentral central = BriveLinCentral.getInstance();
		Skeleton data = BriveLinCentral.getData();

		SubscriptionPlan plan = central.getCurrentSubscriptionPlan();
		// Exact, case-sensitive comparison against the literal plan id "free".
		boolean free = plan.getId().equals("free");
		// shown only on every second day since activation
		boolean every2nd = (System.currentTimeMillis() - data.user.accountActivated)
				/ 86400000L % 2 == 0;
		show = free && every2nd;
		return show;
	}

	@Override
	public AlertType getAlertType() {
		return AlertType.TOP_BAR;
	}
	

	@Override
	public AlertPrecedence getPrecedence() {
		return AlertPrecedence.MEDIUM;
	}

	@Override
	public boolean isStatic() {
		return true;
	}
}

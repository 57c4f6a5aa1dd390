/*
 * A top-bar, high-precedence promotion alert that reuses GoToPlansAlert's behaviour with its own
 * texts. Its activity check returns a constant false.
 */
package com.brivelin.alert.impl;

import android.content.res.Resources;

import com.brivelin.alert.AlertPrecedence;
import com.brivelin.alert.AlertType;
import com.brivelin.lib.R;

public class PromotionAlert extends GoToPlansAlert {
	private static final long serialVersionUID = 5677806694454251023L;
	
	/**
	 * getId returns this string, and TopAlertLayoutCreator sends it as the analytics property when
	 * the action is tapped.
	 */
	private static final String ID = "promotion_25";

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public AlertType getAlertType() {
		return AlertType.TOP_BAR;
	}

	@Override
	public AlertPrecedence getPrecedence() {
		return AlertPrecedence.HIGH;
	}

	@Override
	public String getMainText(Resources resources) {
		return resources.getString(R.string.alert_promotion_25_main_text);
	}
	
	@Override
	public String getActionText(Resources resources) {
		return resources.getString(R.string.alert_promotion_25_action_text);
	}

	@Override
	public boolean isStatic() {
		return true;
	}
}

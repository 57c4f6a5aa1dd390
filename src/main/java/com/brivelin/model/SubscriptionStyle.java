/*
 * Immutable, serializable holder of three int values set once in the constructor: a left
 * background, a right background and an upgrade button value for a subscription style.
 */
package com.brivelin.model;

import java.io.Serializable;

public class SubscriptionStyle implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final int backgroundLeft, backgroundRight, upgradeButton;

	public SubscriptionStyle(int backgroundLeft, int backgroundRight, int upgradeButton) {
		this.backgroundLeft = backgroundLeft;
		this.backgroundRight = backgroundRight;
		this.upgradeButton = upgradeButton;
	}

	public int getBackgroundLeft() {
		return backgroundLeft;
	}

	public int getBackgroundRight() {
		return backgroundRight;
	}

	public int getUpgradeButton() {
		return upgradeButton;
	}
	
}

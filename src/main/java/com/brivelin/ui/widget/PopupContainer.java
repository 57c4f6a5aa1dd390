package com.brivelin.ui.widget;

/**
 * Owner of a popup that wants to hear of touches on the screen outside it.
 */
public interface PopupContainer {
	/**
	 * Called when the screen is touched outside the popup.
	 */
	public void onScreenTouched();
}

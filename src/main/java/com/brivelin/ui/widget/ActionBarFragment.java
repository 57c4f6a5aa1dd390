package com.brivelin.ui.widget;

/**
 * Interface for fragments that wants to set its own action bar
 * based on its state once it resumes.
 *
 */

public interface ActionBarFragment {
	/**
	 * Called so the fragment can set up the action bar to match its current state once it resumes.
	 */
	public void prepareActionBar();
}

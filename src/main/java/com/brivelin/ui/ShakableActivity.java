/*
 * Listens for shakes through the application object only while in the foreground, registering in
 * onResume and unregistering in onPause before the parent pauses.
 */
package com.brivelin.ui;

import com.brivelin.base.BriveLinApplication;

public class ShakableActivity extends BaseAuthorizedActivity{

	@Override
	protected void onResume() {
		super.onResume();
		((BriveLinApplication)getApplication()).registerShakeListener(this);
	}

	@Override
	protected void onPause() {
		((BriveLinApplication)getApplication()).unregisterShakeListener();
		super.onPause();
	}
}

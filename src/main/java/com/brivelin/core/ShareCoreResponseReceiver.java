/*
 * Receiver for share actions that adds nothing on success and shows an error dialog in its
 * activity on failure.
 */
package com.brivelin.core;

import android.app.Activity;

import com.brivelin.lib.R;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.ui.UiUtils;

public class ShareCoreResponseReceiver extends CoreResponseReceiver{
	public ShareCoreResponseReceiver(Activity activity) {
		super(activity);
	}

	@Override
	public void onSuccessExtensionOnGuiThread(BriveLinCore.CoreResult result) {
	}

	@Override
	public void onFailureExtensionOnGuiThread(Throwable t) {
		Activity a = getActivity(); 
		// An unknown-entity error gets the not-uploaded-yet message; every other failure is shown
		// as a network problem.
		if (t instanceof BackendResponseHandler.UnkwonEntityException) {
			UiUtils.presentDialog(a,
					R.string.login_alert_title_error,
					R.string.not_uploaded_yet,
					R.string.login_alert_continue);
		} else {
			UiUtils.presentDialog(a,
					R.string.login_alert_title_error,
					R.string.login_alert_no_network,
					R.string.login_alert_continue);
		}
	}
}

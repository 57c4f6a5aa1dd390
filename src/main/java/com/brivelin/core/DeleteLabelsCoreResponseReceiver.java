/*
 * Handles the result of deleting labels, worded to the user as albums: a count-specific toast on
 * success and an error dialog on failure.
 */
package com.brivelin.core;

import android.app.Activity;
import android.widget.Toast;

import com.brivelin.lib.R;
import com.brivelin.ui.UiUtils;

public class DeleteLabelsCoreResponseReceiver extends CoreResponseReceiver {

    private int itemsCount;

    public DeleteLabelsCoreResponseReceiver(Activity activity, int itemsCount) {
        super(activity);
        this.itemsCount = itemsCount;
    }

    @Override
    public void onSuccessExtensionOnGuiThread(BriveLinCore.CoreResult result) {

        String message;

        // Only a count of exactly one gets the singular string. For example, 4 formats
        // delete_albums_success_message with 4, and a count of 0 also uses the plural form.
        if (itemsCount == 1) {
            message = String.format(getActivity().getResources().getString(R.string.delete_albums_success_message_single_album), itemsCount);
        } else {
            message = String.format(getActivity().getResources().getString(R.string.delete_albums_success_message), itemsCount);
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailureExtensionOnGuiThread(Throwable e) {
        // The same error dialog appears whatever throwable is passed.
        UiUtils.presentDialog(getActivity(), R.string.login_alert_title_error, R.string.login_alert_no_network, R.string.login_alert_continue);
    }
}

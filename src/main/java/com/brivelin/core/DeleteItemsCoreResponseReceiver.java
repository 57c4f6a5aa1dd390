/*
 * Handles the result of deleting items, either outright or from a label. On success it shows a
 * toast worded for the item count, and on failure it shows an error dialog.
 */
package com.brivelin.core;

import android.app.Activity;
import android.widget.Toast;

import com.brivelin.lib.R;
import com.brivelin.ui.UiUtils;

public class DeleteItemsCoreResponseReceiver extends CoreResponseReceiver {

    private boolean isDeleteFromLabel;
    private int itemsCount;

    public DeleteItemsCoreResponseReceiver(Activity activity, int itemsCount, boolean isDeleteFromLabel) {
        super(activity);
        this.isDeleteFromLabel = isDeleteFromLabel;
        this.itemsCount = itemsCount;
    }

    @Override
    public void onSuccessExtensionOnGuiThread(BriveLinCore.CoreResult result) {
        String message;
        // The flag chooses between deletion wording and removal-from-album wording, and the count
        // picks the singular or plural string. For example, 5 items removed from a label use
        // delete_from_album_success_message with 5, while a count of 0 takes the plural form.
        if (!isDeleteFromLabel) {
            if (itemsCount == 1) {
                message = String.format(getActivity().getResources().getString(R.string.delete_success_message_single_image), itemsCount);
            } else {
                message = String.format(getActivity().getResources().getString(R.string.delete_success_message), itemsCount);
            }
        } else {
            if (itemsCount == 1) {
                message = String.format(getActivity().getResources().getString(R.string.delete_from_album_success_message_single_image), itemsCount);
            } else {
                message = String.format(getActivity().getResources().getString(R.string.delete_from_album_success_message), itemsCount);
            }
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onFailureExtensionOnGuiThread(Throwable e) {
        // The same error dialog appears whatever throwable is passed.
        UiUtils.presentDialog(getActivity(), R.string.login_alert_title_error, R.string.login_alert_no_network, R.string.login_alert_continue);
    }

}

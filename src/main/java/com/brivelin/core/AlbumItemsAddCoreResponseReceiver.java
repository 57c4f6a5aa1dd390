/*
 * Handles the result of adding images to albums. On success it shows a toast worded for the image
 * and album counts, and on failure it shows an error dialog. The base class runs both hooks on the
 * UI thread and hides its loading dialog afterward.
 */
package com.brivelin.core;

import android.app.Activity;
import android.widget.Toast;

import com.brivelin.lib.R;
import com.brivelin.ui.UiUtils;

public class AlbumItemsAddCoreResponseReceiver extends CoreResponseReceiver {

    private int imagesCount;
    private int albumsCount;
    
    public AlbumItemsAddCoreResponseReceiver(Activity activity, int imagesCount, int albumsCount) {
        super(activity);
        this.imagesCount = imagesCount;
        this.albumsCount = albumsCount;
    }

    @Override
    public void onSuccessExtensionOnGuiThread(BriveLinCore.CoreResult result) {
        // Picks one of four strings by whether each count is exactly one, and passes both counts
        // to every format call. For example, 3 images into 2 albums selects
        // add_to_albums_success_message formatted with 3 and 2, and a count of 0 also takes a
        // plural form.
        String message;
        if (albumsCount == 1) {
            if (imagesCount == 1) {
                message = String.format(getActivity().getResources().getString(R.string.add_to_album_success_message_single_image), imagesCount, albumsCount);
            } else {
                message = String.format(getActivity().getResources().getString(R.string.add_to_album_success_message), imagesCount, albumsCount);
            }
        } else {
            if (imagesCount == 1) {
                message = String.format(getActivity().getResources().getString(R.string.add_to_albums_success_message_single_image), imagesCount, albumsCount);
            } else {
                message = String.format(getActivity().getResources().getString(R.string.add_to_albums_success_message), imagesCount, albumsCount);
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

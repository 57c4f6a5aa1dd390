/*
 * Fills a text view with camera details from an image-metadata reply. Model and make are joined by
 * one space, and the view is shown only when the result is not empty. The view reference is
 * cleared after use, so the handler does not keep the view alive.
 */
package com.brivelin.responsehandler;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.model.MetaTags;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.ui.widget.PFTextView;

public class ImageInfoResponseHandler extends BackendResponseHandler {

    private static final String TAG = ImageInfoResponseHandler.class.getSimpleName();

    /**
     * Not final because it is set to null once the reply has been handled.
     */
    private PFTextView metaTagsField;

    public ImageInfoResponseHandler(PFTextView metaTagsField) {
        this.metaTagsField = metaTagsField;
    }

    @Override
    public void onSuccess(JsonElement response) {
        Gson gson = new Gson();

        MetaTags metaTagsData = gson.fromJson(response, MetaTags.class);

        StringBuilder tagBuilder = new StringBuilder();
        // Model comes first: model "A" and make "B" give "A B", and make "B" alone gives "B" with
        // no leading space.
        if (!TextUtils.isEmpty(metaTagsData.model)) {
            tagBuilder.append(metaTagsData.model);
        }

        if (!TextUtils.isEmpty(metaTagsData.make)) {
            if (tagBuilder.length() > 0) {
                tagBuilder.append(" ");
            }
            tagBuilder.append(metaTagsData.make);
        }

        final String metaString = tagBuilder.toString();
        if (!TextUtils.isEmpty(metaString)) {
            // post runs the update on the view's UI thread, since this callback may arrive on
            // another thread.
            metaTagsField.post(new Runnable() {
                @Override
                public void run() {
                    metaTagsField.setVisibility(View.VISIBLE);
                    metaTagsField.setText(metaString);
                    // Cleared inside the runnable; clearing it right after post would leave the
                    // field null by the time the runnable runs.
                    metaTagsField = null;
                }
            });

        } else {
            // With no text the view keeps its current visibility and content.
            metaTagsField = null;
        }
    }

    @Override
    public void onFailure(Throwable failure) {
        // Only logged; the view stays as it was.
        Log.e(TAG, "Could not retrieve the meta tags. The photo is probably not synchronized yet", failure);
    }
}

/*
 * Inflates R.layout.notification_three_img as RemoteViews and fills three image views plus a title
 * and subtitle from the arguments.
 */
package com.brivelin.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.brivelin.lib.R;

public class TrippleImageNotificationLayout extends RemoteViews {
    public TrippleImageNotificationLayout(Context context, Bitmap[] photos, String title, String subtitle) {
        super(context.getPackageName(), R.layout.notification_three_img);

        // photos must hold at least three bitmaps; indexes 0 to 2 fill the image views in order.
        setBitmap(R.id.notification_img_1, "setImageBitmap", photos[0]);
        setBitmap(R.id.notification_img_2, "setImageBitmap", photos[1]);
        setBitmap(R.id.notification_img_3, "setImageBitmap", photos[2]);
        setCharSequence(R.id.notification_title, "setText", title);
        setCharSequence(R.id.notification_subtitle, "setText", subtitle);
    }
}

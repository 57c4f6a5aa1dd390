/*
 * Fetches a digest's cover images one at a time, then posts the synced notification with whatever
 * loaded. startLoading begins the chain; each success or final failure calls next(), which starts
 * the following image or, once every link has been tried, hands the collected bitmaps to
 * BriveLinNotifications.raiseSyncedNotification and clears the list. The position in urls is never
 * stored but derived as successes plus failures, so each finished image must raise exactly one of
 * the two counters.
 */
package com.brivelin.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.model.DigestMessage;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.imageloader.BrivelinDisplayOptions;

import java.util.LinkedList;
import java.util.List;

class BrivelinNotificationImageLoader implements ImageLoadingListener {
	
	private static final String TAG = BrivelinNotificationImageLoader.class.getSimpleName();
	
	private final PendingIntent pendingIntent;
	private final String message;
	private final int yearmonth;
	private final DigestMessage.ImageLink[] urls;
	private final long userId;
	private final DisplayImageOptions displayOptions;
	
	private List<Bitmap> bitmaps;
	private int failCounter;

	BrivelinNotificationImageLoader(PendingIntent pIntent, String message, int unreadCount, long userId, DigestMessage.ImageLink[] urls) {
		this.pendingIntent = pIntent;
        this.message = message;
        this.yearmonth = unreadCount;
		this.bitmaps = new LinkedList<Bitmap>();
		this.failCounter = 0;
		// A null link array becomes empty, so loading ends at once and a picture-less notification
		// is posted.
		this.urls = urls == null ? new DigestMessage.ImageLink[] {} : urls ;
		this.userId = userId;
		// Copies the thumbnail options and attaches a Handler on the main looper for delivering
		// callbacks.
		this.displayOptions = new DisplayImageOptions.Builder().cloneFrom(BrivelinDisplayOptions.THUMBNAIL).handler(new Handler(Looper.getMainLooper())).build();
    }

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		if (BriveLinConfig.BACKEND.isVerboseLogging()) {
			Log.d(TAG, "Loading started. url: " + imageUri);
		}
	}

	@Override
	public void onLoadingFailed(final String imageUri, View view, FailReason failReason) {
		Log.e(TAG, "Loading failed! Type: " + failReason.getType() + " url: " + imageUri, failReason.getCause());
		
		// Neither counter has moved yet, so this indexes the failing image. If the failed URI was
		// not its thumbnail URL, the thumbnail is tried with the loader's default options; a
		// failure on the thumbnail URL itself is counted and the chain moves on.
		int currentCounter = bitmaps.size() + failCounter;
		
		String originalUrl = urls[currentCounter].itemThumbUrl;
		if (!imageUri.equals(originalUrl)) {
			ImageLoader.getInstance().loadImage(originalUrl, this);
		} else {
			failCounter++;
			next();
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (BriveLinConfig.BACKEND.isVerboseLogging()) {
			Log.w(TAG, "Loading success! url: " + imageUri);
		}
		
		bitmaps.add(loadedImage);
		next();
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		Log.w(TAG, "Loading cancelled! url: " + imageUri);
		
		// Cancellation empties the list and ends the chain without posting anything.
		clear();
	}
	
	public void startLoading() {
		next();
	}
	
	private void next() {
		boolean hasNext = loadNextImage();
		if (!hasNext) {
			Bitmap[] bitmapsArray = new Bitmap[bitmaps.size()];
			BriveLinNotifications.raiseSyncedNotification(BriveLinApplication.getInstance(), pendingIntent, message, bitmaps.toArray(bitmapsArray));
			clear();
		}
	}
	
	private boolean loadNextImage() {
		int currentCounter = bitmaps.size() + failCounter;
		
		boolean hasNext = false;
		if (urls.length > currentCounter) {
			DigestMessage.ImageLink image = urls[currentCounter];
			// Prefers the URL BriveLinImageLoader gives for the item ID and falls back to the
			// thumbnail URL when that is empty.
			String url = BriveLinImageLoader.getValidURLImage(image.itemId, true, null, "");
			
			if (TextUtils.isEmpty(url)) {
				url = urls[currentCounter].itemThumbUrl;
			}
			
			ImageLoader.getInstance().loadImage(url, displayOptions, this);
			hasNext = true;
		}
		
		return hasNext;
	}
	
	private void clear() {
		bitmaps.clear();
		bitmaps = null;
	}

}

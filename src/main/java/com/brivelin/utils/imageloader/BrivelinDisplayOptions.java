package com.brivelin.utils.imageloader;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.brivelin.lib.R;

/**
 * Standard interface for holding display options across multiple fragments.
 */
public interface BrivelinDisplayOptions {
	
	/** Options for image thumbnails in feeds */
	public static final DisplayImageOptions THUMBNAIL = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.cacheInMemory(true)
			.showImageOnLoading(R.drawable.mountains_icon)
			.showImageOnFail(R.drawable.mountains_icon_error)
			.showImageForEmptyUri(R.drawable.mountains_icon)
			.resetViewBeforeLoading(false)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.build();

	/** Profile picture options, loaded without authentication */
	public static final DisplayImageOptions PROFILE_PICTURE = new DisplayImageOptions.Builder()
			.cloneFrom(THUMBNAIL)
			.showImageOnLoading(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher)
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.extraForDownloader( new BrivelinImageDownloaderExtra.Builder().setSupressAuthentification( true ).build() )
			.resetViewBeforeLoading(true)
			.displayer(new BriveLinImageLoader.FadeInBitmapDisplayer( 300, true, true, false ))
			.considerExifParams(true)
			.build();
	
	/** A more "expensive" option which unlike {@link #THUMBNAIL}, scales the image to exactly the given dimension */
	public static final DisplayImageOptions FULLSCREEN_IMAGE_PHASE1 = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.cacheInMemory(true)
			.showImageOnFail(R.drawable.mountains_icon_error)
			.showImageForEmptyUri(R.drawable.mountains_icon)
			.resetViewBeforeLoading(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.build();

	/** 
	 * A slight variation from {@link #FULLSCREEN_IMAGE_PHASE1}. Just like that, but not resetting the view before loading.
	 */
	public static final DisplayImageOptions FULLSCREEN_IMAGE_PHASE2 = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.cacheInMemory(true)
			.showImageOnFail(R.drawable.mountains_icon_error)
			.showImageForEmptyUri(R.drawable.mountains_icon)
			.resetViewBeforeLoading(false)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.build();
}

/*
 * Serves as the Universal Image Loader decoder, delegating all work to the base decoder and
 * intercepting only OutOfMemoryError.
 */
package com.brivelin.utils.imageloader;

import android.graphics.Bitmap;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;

/**
 * Decodes the images of the image loader. Running out of memory on a big photo frees the memory
 * cache and makes that image fail to load, instead of ending the process.
 */
public class BrivelinImageDecoder extends BaseImageDecoder {

	private static final String TAG = BrivelinImageDecoder.class.getSimpleName();

	public BrivelinImageDecoder(boolean loggingEnabled) {
		super(loggingEnabled);
	}

	@Override
	public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
		try {
			return super.decode(decodingInfo);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Out of memory decoding " + decodingInfo.getImageKey(), e);
			// Clearing the shared memory cache frees space for the loads that follow.
			ImageLoader.getInstance().clearMemoryCache();
			// The loader receives null in place of this image, while IOException from the base
			// decoder still propagates.
			return null;
		}
	}
}

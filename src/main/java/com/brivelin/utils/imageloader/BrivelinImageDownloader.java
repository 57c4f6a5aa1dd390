package com.brivelin.utils.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple extension of the UIL's {@linkplain BaseImageDownloader} which is capable of authenticating
 * with our server. Set as the downloader in {@link BriveLinImageLoader}
 */
public class BrivelinImageDownloader extends BaseImageDownloader {
	
	/**
	 * Authenticated requests are handed to a second downloader built on the same context. It uses
	 * its own default timeouts, not the ones passed to this class.
	 */
	private AuthURLConnectionImageDownloader authDownloader;

	/** @see BaseImageDownloader#BaseImageDownloader(Context) The default constructor */
	public BrivelinImageDownloader(Context context) {
		super(context);
		init();
	}

	/** @see BaseImageDownloader#BaseImageDownloader(Context, int, int) The default constructor */
	public BrivelinImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
		init();
	}
	
	private void init() {
		// context is the protected field that the superclass constructor has already set.
		authDownloader = new AuthURLConnectionImageDownloader( context );
	}
	
	/**
	 * Suppress the authentication if the extra passed to the downloader specifies so,
	 * otherwise {@link AuthURLConnectionImageDownloader#getStreamFromNetwork(String, Object) log in for image loading}.
	 * @see BaseImageDownloader#getStreamFromNetwork(String, Object)
	 */
	@Override
	public InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		// Only an extra of this type with suppression set skips the header. Any other extra,
		// including null, gets the authenticated path.
		return extra instanceof BrivelinImageDownloaderExtra && ((BrivelinImageDownloaderExtra)extra).shouldSuppressAuthentification()
				? super.getStreamFromNetwork( imageUri, extra ) : authDownloader.getStreamFromNetwork( imageUri, extra );
	}
}

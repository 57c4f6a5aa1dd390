package com.brivelin.utils.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.brivelin.base.BriveLinCentral;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An augmentation of {@linkplain BaseImageDownloader} that provides an authentication header alongside the HttpRequest.
 */
class AuthURLConnectionImageDownloader extends BaseImageDownloader {

	/** @param context Application's context. Propagates to {@link BaseImageDownloader#BaseImageDownloader(Context)} */
	public AuthURLConnectionImageDownloader(Context context) {
		super(context);
	}
	
	/**
	 * Slightly modified {@link BaseImageDownloader#getStreamFromNetwork(String, Object) overridden method}. 
	 */
	@Override
	public InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		// The bearer token is read from BriveLinCentral each time, so a refreshed token applies
		// to the next download.
		HttpURLConnection conn = createConnection(imageUri, extra);
		// Set the authorization header
		conn.setRequestProperty("Authorization", "Bearer " + BriveLinCentral.getData().accessToken);

		// Follow up to 5 redirects
		int redirectCount = 0;
		// Any 3xx code counts as a redirect. After 5 hops the loop stops, and the stream of the
		// last response is returned whatever its status.
		while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
			// The connection made for a redirect gets no Authorization header, so redirected
			// requests go out without the token.
			conn = createConnection(conn.getHeaderField("Location"), extra);
			redirectCount++;
		}

		// 32768 bytes is the buffer size for the returned stream.
		return new BufferedInputStream(conn.getInputStream(), 32768);
	}
}

package com.brivelin.utils.imageloader;

/**
 * Used to customize the way {@link BrivelinImageDownloader} does its download and stream creation.  
 */
class BrivelinImageDownloaderExtra {
	
	/**
	 * Set only through Builder; false unless the builder says otherwise.
	 */
	private final boolean suppressAuthentification;
	
	/** @return Suppress the authentification of the downloader */
	public boolean shouldSuppressAuthentification() {
		return suppressAuthentification;
	}

	private BrivelinImageDownloaderExtra(Builder builder) {
		suppressAuthentification = builder.shouldSupress;
	}
	
	/** The standard builder design pattern */
	static class Builder {
		
		/**
		 * Defaults to false, so a plain built extra still authenticates.
		 */
		private boolean shouldSupress = false;
		
		/** Whether the download should skip {@link AuthURLConnectionImageDownloader} and its authorization header */
		Builder setSupressAuthentification(boolean shouldSuppress) {
			this.shouldSupress = shouldSuppress;
			return this;
		}

		/** Creates the extra from this builder's settings */
		BrivelinImageDownloaderExtra build() {
			// The value is copied here, so changing the builder afterwards does not affect extras
			// already built.
			return new BrivelinImageDownloaderExtra(this);
		}
	}
}

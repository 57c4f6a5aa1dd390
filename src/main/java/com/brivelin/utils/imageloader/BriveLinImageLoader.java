package com.brivelin.utils.imageloader;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.brivelin.base.Connectivity;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.InfoEntry;
import com.brivelin.model.ItemInfo;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.utils.Utils;

import java.io.File;

/**
 * Static class to interface with the Universal Image Loader. {@link #initImageLoader(Context)} has to be called before use.
 */
public class BriveLinImageLoader {
	
	/**
	 * A BitmapDisplayer that fades in images & animates their transition.
	 */
	static class FadeInBitmapDisplayer implements BitmapDisplayer {
	
		private final int durationMillis;
		private final boolean animateFromNetwork;
		private final boolean animateFromDisc;
		private final boolean animateFromMemory;
	
		/**
		 * Standard constructor. Animates images from every source.
		 * 
		 * @param durationMillis Animation duration time, milliseconds 
		 */
		public FadeInBitmapDisplayer(int durationMillis) {
			this(durationMillis, true, true, true);
		}
	
		/**
		 * A modifiable extension constructor. 
		 * 
		 * @param durationMillis Animation duration time, milliseconds 
		 * @param animateFromNetwork Should we animate image that were freshly loaded from the web? 
		 * @param animateFromDisk Should we animate image that were loaded from disk?
		 * @param animateFromMemory Should we animate image that were loaded from memory? 
		 */
		public FadeInBitmapDisplayer(int durationMillis, boolean animateFromNetwork, boolean animateFromDisk, boolean animateFromMemory) {
			this.durationMillis = durationMillis;
			this.animateFromNetwork = animateFromNetwork;
			this.animateFromDisc = animateFromDisk;
			this.animateFromMemory = animateFromMemory;
		}
	
		/** @inheritDoc */
		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
			imageAware.setImageBitmap( bitmap );
	
			// Each source is animated only if its own flag is set. Any other LoadedFrom value just
			// shows the bitmap without a fade.
			if ((animateFromNetwork && loadedFrom == LoadedFrom.NETWORK )
			 || (animateFromDisc    && loadedFrom == LoadedFrom.DISC_CACHE )
			 || (animateFromMemory  && loadedFrom == LoadedFrom.MEMORY_CACHE )) 
			{
				// getWrappedView can return null once the view has been collected, so it is
				// checked before animating.
				View wrappedView = imageAware.getWrappedView();
				if( wrappedView != null ) {
					animate( wrappedView, durationMillis );
				}
			}
		}
	
		/** @param imageView Bitmap's holder. @param durationMillis The length of the animation. */
		public static void animate( View imageView, int durationMillis ) {
			AlphaAnimation fadeImage = new AlphaAnimation( 0f, 1f);
			fadeImage.setDuration( durationMillis );
			fadeImage.setInterpolator( new DecelerateInterpolator() );
			imageView.startAnimation( fadeImage );
		}
	}
	
	private static final int DEFAULT_DISK_CACHE_SIZE_LOWER_BOUND = 2 * 1024 * 1024; // 2MB
	private static final int DEFAULT_DISK_CACHE_SIZE_MILESTONE = 300 * 1024 * 1024; // 300MB
	/**
	 * The share used is 50% when 30% of usable space is under 300MB, otherwise 30%.
	 */
	private static final float DEFAULT_DISK_SMALL_CACHE_SIZE = 0.5f; // The share of usable disk space taken if the large share stays below the milestone
	private static final float DEFAULT_DISK_LARGE_CACHE_SIZE = 0.3f; // The share of usable disk space taken by default
	/**
	 * This caps the cache at Integer.MAX_VALUE because the size is handed to UIL as an int.
	 */
	private static final long MAX_DISK_CACHE_SIZE = Integer.MAX_VALUE; // Disk cache size max is a little less than 2GB 
	/**
	 * A gallery ID of "0" is treated the same as no gallery ID.
	 */
	private static final String NULL_ID = "0";
	/** The percentage of the maximum memory cache size. Should be a value between 0..1 */
	private static final float RELATIVE_MEMORY_CACHE_SIZE = 0.25f;
	
	private static final String TAG = BriveLinImageLoader.class.getSimpleName();
	
	private static String thumbIdentifier;
	private static String imageIdentifier;
	
	/** Configures and initializes the Universal Image Loader */
	public static void initImageLoader(Context context) {
		// Abstract different sizes for tablets and phones.	
		if( Utils.isTablet( context ) ) {
			thumbIdentifier = "medium";
			imageIdentifier = "large";
		} else {
			thumbIdentifier = "thumb";
			imageIdentifier = "medium";
		}
		
		// For example, a 64MB heap gives a 16MB memory cache. The value is cast to int, which fits
		// for any heap under 8GB.
		int MAX_MEMORY_CACHE_SIZE = (int)(Runtime.getRuntime().maxMemory() * RELATIVE_MEMORY_CACHE_SIZE); // 25% of max memory for our cache
		int NUMBER_OF_THREADS = Runtime.getRuntime().availableProcessors();

		// Base configuration
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder( context )
				.defaultDisplayImageOptions( BrivelinDisplayOptions.THUMBNAIL )
				.imageDownloader( new BrivelinImageDownloader( context ) )
				.threadPoolSize( NUMBER_OF_THREADS )
				.threadPriority( Thread.NORM_PRIORITY - 2 )
				.memoryCache( new LRULimitedMemoryCache( MAX_MEMORY_CACHE_SIZE ) )
				.discCacheExtraOptions( 0, 0, Bitmap.CompressFormat.JPEG, 80, null )
				.tasksProcessingOrder( QueueProcessingType.FIFO )
				.imageDecoder( new BrivelinImageDecoder(false) );

		// Calculated disk cache size
		int diskSize = getCacheSize(StorageUtils.getIndividualCacheDirectory(context));
		if(diskSize > 0) {
			config.discCacheSize( diskSize );
		}

		ImageLoaderConfiguration resultConfig = config.build();
		ImageLoader.getInstance().init( resultConfig );
		Log.i( TAG, "Configured the image loader. Memory cache of " + MAX_MEMORY_CACHE_SIZE/1024 + " KBs (" + 100f*RELATIVE_MEMORY_CACHE_SIZE + "%). Disk cache of " + (diskSize/1024/1024) + " MBs. Threads: " + NUMBER_OF_THREADS );
	}
	
	/**
	 * Quick helper, just like the name says 
	 * @param imageView The view to apply the layout to
	 * @param width The desired with
	 * @param height The desired height
	 */
	public static void setupImageViewSize( ImageView imageView, int width, int height ) {
		// The view is laid out at zero size so the max width and height take effect on the next
		// measure.
		imageView.layout( 0, 0, 0, 0 );
		imageView.setMaxHeight( height );
		imageView.setMaxWidth( width );
	}

	/** 
	 * Get a thumbnail URI. Order of priority: an existing local file, then an existing gallery entry,
	 * then the server URL for uploaded items (only if cached or network usage is possible), null otherwise.
	 * @param itemAttID The item ID or (-1) for items that aren't uploaded yet
	 * @param forceNetworkLoad Whether the item was uploaded, allowing the server URL to be used
	 * @param localPath The local file path or null
	 * @param galleryID The gallery ID or null
	 * @return A valid thumbnail URI string or null if all parameters are invalid
	 */
	public static String getValidURLThumbnail(long itemAttID, boolean forceNetworkLoad, String localPath, String galleryID) {
		return getValidURLString( itemAttID, forceNetworkLoad, localPath, galleryID, thumbIdentifier, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, false );
	}

	/**
	 * Get the cover of an object based on its info.
	 * If there is no newest item (-1), the fallback cover gallery ID is used for loading the image.
	 * Otherwise the thumbnail of the newest item is taken.
	 * @param info Contains the cover ID. Should be valid.
	 * @return A URL to be used for loading the image or null if all attempts failed
	 */
	public static String getValidCover( InfoEntry info ) {
		ItemInfo itemsInfo = info.getItemsInfo();
		String newestURL;
		// -1 means there is no newest item, so the fallback gallery cover is loaded at full image
		// size instead of a thumbnail.
		if(itemsInfo.getNewestItem() == -1L )
			newestURL = getValidURLImage( -1L, false, null, String.valueOf(info.getFallbackCoverGalleryId()) );
		else
			newestURL = getValidURLThumbnail( itemsInfo.newestItem, itemsInfo.itemCount != 0, null, null);
		return newestURL;
	}
	
	/**
	 * Get a medium resolution / large resolution image. 
	 * @see #getValidURLThumbnail(long, boolean, String, String)
	 */
	public static String getValidURLImage(long attID, boolean forceNetworkLoad, String localPath, String galleryID) {
		return getValidURLString( attID, forceNetworkLoad, localPath, galleryID, imageIdentifier, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true );
	}
	
	/** Check {@link #getValidURLThumbnail(long, boolean, String, String)} for a good description */
	private static String getValidURLString(long itemAttID, boolean forceNetworkLoad, String localPath, String galleryID, String attachmentSizeIdentifier, Uri galleryUri, boolean throttleNetworkUsage) {
		String imageURL = null;

		/* Check for a valid local path to a file */
		if( localPath != null && new File( localPath ).exists() ) {
			// A local file wins even when the item is also on the server or in the gallery.
			imageURL = "file://" + localPath;
		} else {
			/* Check for a valid gallery id rather than fallback to the REST URL */
			if( galleryID != null && galleryID.length() > 0 && !galleryID.equals(NULL_ID)) {
				Uri uri = galleryUri.buildUpon().appendPath( galleryID ).build();
				// The content URI is queried; the gallery URI is returned only if that entry exists.
				Cursor cursor = BriveLinApplication.getInstance().getContentResolver().query( uri, new String[] { BaseColumns._ID }, null, null, null );
				if( cursor != null ) {
					try {
						if( cursor.moveToFirst() ) {
							return uri.toString(); // We've got a valid gallery ID, that means we can use it
						}
					} finally {
						cursor.close();
					}
				}
			}
			
			/* Fall back to the server URL for uploaded items */
			if ( itemAttID > 0 && forceNetworkLoad ) {
				// The url is .../raw/[ImageType]. We need to add the identifier in the end
				imageURL = BriveLinRestClient.getAbsoluteUrl( String.format( "users/%1$s/images/%2$s/raw", BriveLinCentral.getData().user.userId, itemAttID ) ) + "/" + attachmentSizeIdentifier;
				
				// Let's manage network restrictions
				boolean isImageInCache = ImageLoader.getInstance().getDiscCache().get( imageURL ).exists();
				Connectivity connectivity = Connectivity.getConnectivity( BriveLinApplication.getInstance() );
				// Full images follow the app's own network-usage setting. Thumbnails are blocked
				// only when offline or roaming, and only when there is no cached copy.
				if(( throttleNetworkUsage && !BriveLinCentral.isNetworkUsageAllowed() && !isImageInCache )
				|| (!throttleNetworkUsage && !isImageInCache && ( !connectivity.isConnected() || connectivity.isRoaming() )) ) {
					imageURL = null;
				}
			}  else imageURL = null;
		}
		
		return imageURL;
	}
	
	/** @see ImageLoader#displayImage(String, ImageView, DisplayImageOptions, ImageLoadingListener) UIL method */
	public static void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener){
		ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
	}

	/** @see ImageLoader#displayImage(String, ImageView) UIL method */
	public static void displayImage(String uri, ImageView imageView){
		displayImage(uri, imageView, null, null);
	}
	
	/** Displays a profile picture without authentication */
	public static void displayProfilePicture(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView, BrivelinDisplayOptions.PROFILE_PICTURE, null);
	}

	/** @see ImageLoader#cancelDisplayTask(ImageView) UIL method */
	public static void cancelDisplayTask(ImageView imageView){
		ImageLoader.getInstance().cancelDisplayTask(imageView);
	}

	/** @see ImageLoader#stop() UIL method */
	public static void stop(){
		ImageLoader.getInstance().stop();
	}

	/** @see ImageLoader#pause() UIL method */
	public static void pause(){
		ImageLoader.getInstance().pause();
	}

	/** @see ImageLoader#resume() UIL method */
	public static void resume(){
		ImageLoader.getInstance().resume();
	}

	/**
	 * Gets the disk cache size. The stored value is used, or computed and stored if missing.
	 * A value stored as an int is migrated to a long.
	 */
	private static int getCacheSize(File cacheDir) {
		long value;
		try {
			// -1 means no size has been stored yet. The value is computed once and then reused,
			// even if free space changes later.
			value = BriveLinCentral.getLong( "disc_cache_size", -1L ); 
			if( value == -1 ) {
				value = initDiskCacheSize(cacheDir);
				BriveLinCentral.putLong( "disc_cache_size", value );
			}
		} catch (ClassCastException e) {
			int safeValue = BriveLinCentral.getInt( "disc_cache_size", -1 );
			BriveLinCentral.putLong( "disc_cache_size", value = (long)safeValue );
		}
		// Because of the cap in initDiskCacheSize, the cast does not overflow for values computed
		// here.
		return (int)value;
	}

	@TargetApi(9)
	private static long getUsableSpace(File path) {
		if (Utils.hasGingerbread())
			return path.getUsableSpace();
		StatFs stats = new StatFs(path.getPath());
		// Before API 9, usable space is the block size times the number of available blocks, in
		// long arithmetic to avoid int overflow.
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}

	/** Init the disc cache to the correct size */
	private static final long initDiskCacheSize(File cacheDir) {
		long cacheSize = getUsableSpace(cacheDir);
		// For example, 2GB usable: 30% is about 614MB, over the 300MB milestone, so that is kept.
		// With 500GB usable, 30% is 150MB, so 50% (250MB) is used instead.
		long prevCacheSize = (long)( cacheSize * DEFAULT_DISK_LARGE_CACHE_SIZE );
		if(prevCacheSize < DEFAULT_DISK_CACHE_SIZE_MILESTONE) {
			prevCacheSize = (long)( cacheSize * DEFAULT_DISK_SMALL_CACHE_SIZE ); 
		}
		cacheSize = prevCacheSize;
		if ( cacheSize < DEFAULT_DISK_CACHE_SIZE_LOWER_BOUND ) {
			// For example, 3MB usable gives 1.5MB, under the 2MB floor, so 0 is returned.
			cacheSize = 0; // If size is too low, we set it to 0 so that UIL's default cache size is kept
		}
		if ( cacheSize > MAX_DISK_CACHE_SIZE ) {
			cacheSize = MAX_DISK_CACHE_SIZE;
		}
		return cacheSize;
	}
}

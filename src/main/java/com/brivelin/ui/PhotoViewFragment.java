/*
 * Shows one item full screen in two phases. A small thumbnail loads into a plain ImageView while
 * the full image loads into a zoomable TouchImageView, and once the full bitmap arrives the
 * thumbnail is cancelled, cleared and hidden. The item and thumbnail width come from arguments set
 * by newInstance and read in onCreate. Loading starts in onStart, after the host's touch listener
 * is attached; onStop cancels both loads and clears the drawables, so images reload on the next
 * start. Both loader listeners share one step that hides the progress view on any outcome.
 */
package com.brivelin.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.brivelin.lib.R;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.ui.widget.TouchImageView;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.imageloader.BrivelinDisplayOptions;

import java.lang.reflect.Field;

/**
 * PhotoViewFragment displaying a single image.
 * <br/>
 * It displays thumbnail as soon as possible, then a higher resolution image.
 */
public class PhotoViewFragment extends SherlockFragment {

    private static final String TAG = PhotoViewFragment.class.getSimpleName();

    private static final String ARGUMENT_IMAGE_ITEM = "argument_image_item";
    private static final String ARGUMENT_IMAGE_THUMB_WIDTH = "argument_image_thumb_width";

    /**
     * Upper zoom factor given to the TouchImageView in onCreateView.
     */
    private static final float MAX_PHOTO_ZOOM = 5;

    private View mRootView;

    private Item imageItem;
    private int thumbWidth;
    private TouchImageView mImageView;
    private ImageView mThumbImageView;

    public Item getImageItem() {
        return imageItem;
    }

    /**
     * Thumbnail outcomes only hide the spinner; a failed thumbnail leaves that view empty and does
     * not touch the full image.
     */
    private ImageLoadingListener thumbnailLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            hideLoadingProgressSpinner();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            hideLoadingProgressSpinner();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

            hideLoadingProgressSpinner();
        }
    };

    /**
     * If the full image fails or is cancelled, the zoomable view is hidden and the thumbnail view
     * stays as it is. Success with a bitmap removes the thumbnail so only the full image remains.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            hideLoadingProgressSpinner();

            if (mImageView != null) {
                mImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            hideLoadingProgressSpinner();

            // A completion without a bitmap is handled like a failure. Otherwise the thumbnail
            // task is cancelled in case it is still running, and its bitmap is released before the
            // view is hidden.
            if ((loadedImage == null) && (mImageView != null)) {
                mImageView.setVisibility(View.GONE);

            } else if (mThumbImageView != null) {
                BriveLinImageLoader.cancelDisplayTask(mThumbImageView);
                mThumbImageView.setImageBitmap(null);
                mThumbImageView.setVisibility(View.GONE);
            }

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            hideLoadingProgressSpinner();

            if (mImageView != null) {
                mImageView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Creates a new instance of this Fragment.
     * 
     * Use this factory method to create the PhotoViewFragment. It provides the
     * {@link Item} to use and set up the {@link Bundle} needed as argument.
     * 
     * 
     * @param item an {@link Item}, containing the URLs of this image
     * @param thumbWidth a preferred with for the thumbnail, to load the
     *            appropriate thumbnail size
     * @return a new instance of PhotoViewFragment
     */
    public static PhotoViewFragment newInstance(Item item, int thumbWidth) {
        // Item must be Serializable to be stored; onCreate reads both values back.
        PhotoViewFragment fragment = new PhotoViewFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_IMAGE_ITEM, item);
        args.putInt(ARGUMENT_IMAGE_THUMB_WIDTH, thumbWidth);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments both fields keep their defaults, null and 0.
        if (args != null) {
            imageItem = (Item) args.getSerializable(ARGUMENT_IMAGE_ITEM);
            thumbWidth = args.getInt(ARGUMENT_IMAGE_THUMB_WIDTH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot false applies the container's layout parameters but leaves adding the view
        // to the caller.
        mRootView = inflater.inflate(R.layout.fragment_photoview, container, false);

        mThumbImageView = (ImageView) mRootView.findViewById(R.id.photoviewThumbView);
        mImageView = (TouchImageView) mRootView.findViewById(R.id.imageView);

        mImageView.setMaxZoom(MAX_PHOTO_ZOOM);

        // A tap toggles the host toolbar and hides its toast. This cast expects a
        // PhotoViewActivity host, unlike the checked cast in onStart.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PhotoViewActivity) getSherlockActivity()).showOrHideToolbar();
                ((PhotoViewActivity) getSherlockActivity()).hideToast();
            }
        });

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity a = getActivity();

        // Only a PhotoViewActivity host supplies the touch listener; any other host gets a warning
        // and the image loads without it.
        if (a instanceof PhotoViewActivity) {
            PhotoViewActivity supplier = (PhotoViewActivity) a;
            mImageView.setTouchEventListener(supplier.getTouchEventListener());

        } else {
            Log.w(TAG, "Host FragmentActivity of PhotoViewFragment must implements PhotoViewActivity!");
        }

        // Called on every start because onStop clears both images.
        presentImage();

    }

    @Override
    public void onStop() {

        // Both views come from the same layout, so this one check covers them.
        if (this.mImageView != null) {
            // Cancelling display task:
            BriveLinImageLoader.cancelDisplayTask(mImageView);
            BriveLinImageLoader.cancelDisplayTask(mThumbImageView);

            // Clearing stored references and common resources
            mImageView.setImageDrawable(null);
            mThumbImageView.setImageDrawable(null);
            mImageView.setTouchEventListener(null);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Released once the fragment is destroyed, after onStop has already cancelled both loads.
        imageLoadingListener = null;
        thumbnailLoadingListener = null;
        super.onDestroy();
    }

    /**
     * Builds thumbnail and full-image URLs from the item's id, sync state, local path and gallery
     * id, then starts up to two loads.
     */
    private void presentImage() {

        // Compute thumbnails ratio for loading:
        int thumbHeigth = (imageItem.width == 0 ? 0 : (thumbWidth * imageItem.height / imageItem.width));
        // Height keeps the item's aspect ratio with integer division: thumbWidth 300 on a 4000 by
        // 3000 item gives 300 * 3000 / 4000 = 225. A zero width yields 0 instead of dividing by
        // zero.
        BriveLinImageLoader.setupImageViewSize(mThumbImageView, thumbWidth, thumbHeigth);

        // An earlier load may have hidden either view; show both again before loading.
        mImageView.setVisibility(View.VISIBLE);
        mThumbImageView.setVisibility(View.VISIBLE);

        // Only a fully synced item is flagged as such to the URL helpers, which take the gallery
        // id as a string.
        boolean isFullySync = (imageItem.uploadState == ItemSyncState.FULLY_SYNCED);
        String galleryIdString = String.valueOf(imageItem.galleryID);

        String urlThumb = BriveLinImageLoader.getValidURLThumbnail(
                imageItem.itemId, isFullySync, imageItem.localPath, galleryIdString);

        String urlImage = BriveLinImageLoader.getValidURLImage(
                imageItem.itemId, isFullySync, imageItem.localPath, galleryIdString);

        // The thumbnail load is skipped when there is no thumbnail URL or it equals the full URL,
        // so the same image is not loaded into both views.
        if (urlThumb != null && !urlThumb.equals(urlImage)) {
            BriveLinImageLoader.displayImage(urlThumb,
                    mThumbImageView,
                    BrivelinDisplayOptions.FULLSCREEN_IMAGE_PHASE1,
                    thumbnailLoadingListener);
        }

        // The full image is always requested, with the second-phase display options.
        BriveLinImageLoader.displayImage(urlImage,
                mImageView,
                BrivelinDisplayOptions.FULLSCREEN_IMAGE_PHASE2,
                imageLoadingListener);
    }

    /**
     * A no-op before the view exists or when the layout lacks the progress view. Several callbacks
     * may call it, and setting GONE again changes nothing.
     */
    private void hideLoadingProgressSpinner() {

        if (mRootView != null) {
            View progressLayout = mRootView.findViewById(R.id.progressLinearLayout);
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reset photos zoom to default values for the visible image view.
     * <p/>
     * If you trying to reset zoom for adjacent image view - they won't be
     * altered
     * <p/>
     */
    public void resetPhotoZoom() {
        // Before onCreateView the view is null and the call does nothing.
        if (mImageView != null) {
            mImageView.resetZoom();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detaching, the support Fragment's private mChildFragmentManager field is set to
        // null by reflection. If the field is absent or cannot be written, the checked exception
        // is rethrown unchecked.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}

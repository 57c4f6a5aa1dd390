/*
 * Confirmation dialog for deleting items: it shows a title worded for one or several photos and a
 * thumbnail of one cover item, and on Delete calls back a registered receiver. The cover image is
 * not known up front; onCreateView asks DBManager for the item by id, and itemsReceiver builds the
 * thumbnail URL when the result arrives. The count and cover id travel in the arguments bundle
 * from newInstance. The receiver is held through a WeakReference and looked up at click time, and
 * image loading is stopped in onPause.
 */
package com.brivelin.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brivelin.db.DBManager;
import com.brivelin.db.DBResultReceiver;
import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.ItemResultList;
import com.brivelin.lib.R;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.ui.widget.PFButton;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * This class is supposed to used as Dialog Fragment. DeleteDialogFragment
 * showing counts of items that can be deleted and one photo.
 * 
 */
public class DeleteDialogFragment extends SherlockDialogFragment {

	/** LOG TAG */
	private static final String TAG = DeleteDialogFragment.class
			.getSimpleName();

	private static final String ARGUMENT_SELECTED_ITEMS_COUNT = "ARGUMENT_SELECTED_ITEMS_COUNT";
	private static final String ARGUMENT_COVER_LOCAL_ID = "ARGUMENT_COVER_LOCAL_ID";
	/**
	 * Weak so the dialog does not keep the receiver alive; null until setResultReceiver is called.
	 */
	private WeakReference<DeleteItemsDialogResultReceiver> resultReceiver;

	/**
	 * UI references
	 */
	private ImageView mImageCentral;

	/**
	 * The receiver is not part of the arguments and must be set with setResultReceiver after
	 * creation.
	 */
	public static DeleteDialogFragment newInstance(final long coverLocalId,
			final int selectedItemsCount) {

		DeleteDialogFragment deleteDialog = new DeleteDialogFragment();

		Bundle args = new Bundle();

		args.putInt(ARGUMENT_SELECTED_ITEMS_COUNT, selectedItemsCount);
		args.putLong(ARGUMENT_COVER_LOCAL_ID, coverLocalId);

		deleteDialog.setArguments(args);

		return deleteDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.Theme_Sherlock_Dialog);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		View mRootView = inflater.inflate(R.layout.dialogfragment_image_delete,
				null);

		// Init UI elements
		mImageCentral = (ImageView) mRootView
				.findViewById(R.id.delete_header_image);

		PFButton mCancelButton = (PFButton) mRootView
				.findViewById(R.id.delete_button_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent(
						"dialog_delete_cancel_click");
				dismiss();
			}
		});

		PFButton mDeleteButton = (PFButton) mRootView
				.findViewById(R.id.delete_button_delete);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent(
						"dialog_delete_delete_click");

				// With no receiver the delete action is not run, but the dialog is still
				// dismissed.
				DeleteItemsDialogResultReceiver receiver = getResultReceiver();
				if (receiver != null) {
					receiver.performDeleteItemsAction();
				}
				dismiss();
			}
		});

		PFTextView mDeleteText = (PFTextView) mRootView
				.findViewById(R.id.delete_header_title_textview);
		int selectedNum = getArguments().getInt(
				ARGUMENT_SELECTED_ITEMS_COUNT);
		// A count of zero or less leaves the layout's default title and image and skips the
		// database lookup.
		if (selectedNum > 0) {
			boolean isMultiplePhotos = selectedNum > 1;
			// For example, a count of 2 picks delete_title_photos and a count of 1 picks
			// delete_title_photo; the chosen word is then put into delete_title with
			// String.format.
			String s = isMultiplePhotos ? getString(R.string.delete_title_photos)
					: getString(R.string.delete_title_photo);
			mDeleteText.setText(String.format(getString(R.string.delete_title), s));

			// The lookup runs asynchronously with a one-element id list; the image is set later in
			// itemsReceiver, not before onCreateView returns.
			DBManager.getInstance().getItemsByIds(
					Arrays.asList(getArguments().getLong(ARGUMENT_COVER_LOCAL_ID)), itemsReceiver);
		}

		return mRootView;
	}

    /**
     * Callback for the cover lookup; it touches mImageCentral, which onCreateView assigns before
     * starting the lookup.
     */
    private DBResultReceiver itemsReceiver = new DBResultReceiver() {
        @Override
        public void onReceiveResult(DBResult result) {
            // Ignores results of any other type and empty lists, leaving the default header image.
            if (result instanceof ItemResultList && ((ItemResultList) result).size() > 0) {
                Item item = ((ItemResultList) result).get(0);
                mImageCentral.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Unlike the album dialog, the URL uses the item's own data: whether it is
                // FULLY_SYNCED, its local path and its gallery id turned into a string.
                String url = BriveLinImageLoader.getValidURLThumbnail(item.itemId, item.uploadState == ItemSyncState.FULLY_SYNCED,
                                                                        item.localPath, String.valueOf(item.galleryID));
                BriveLinImageLoader.displayImage(url, mImageCentral);
            }
        }
    };

	@Override
	public void onPause() {
		super.onPause();
		// Stops BriveLinImageLoader through a static call each time this dialog pauses.
		BriveLinImageLoader.stop();
	}

	public void setResultReceiver(
			DeleteItemsDialogResultReceiver resultReceiver) {
		this.resultReceiver = new WeakReference<DeleteItemsDialogResultReceiver>(
				resultReceiver);
	}

	/**
	 * Returns null when no receiver was set or when the referent has been garbage-collected.
	 */
	public DeleteItemsDialogResultReceiver getResultReceiver() {
		return this.resultReceiver != null ? this.resultReceiver.get() : null;
	}

	/**
	 * Implemented by the caller that registers itself with setResultReceiver.
	 */
	public interface DeleteItemsDialogResultReceiver {

		public void performDeleteItemsAction();
	}

}

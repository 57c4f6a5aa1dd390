/*
 * Confirmation dialog for deleting albums: it shows a cover thumbnail and a title worded for one
 * or several photos, and on Delete calls back a registered receiver. The selected count and cover
 * id travel in the arguments bundle from newInstance to onCreateView. The receiver is held through
 * a WeakReference set by setResultReceiver and looked up at click time, so the delete call is
 * skipped if it was never set or has been collected. Image loading is stopped in onPause.
 */
package com.brivelin.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brivelin.lib.R;
import com.brivelin.ui.widget.PFButton;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;

public class DeleteAlbumsDialogFragment extends SherlockDialogFragment {

	/** LOG TAG */
	@SuppressWarnings("unused")
	private static final String TAG = DeleteAlbumsDialogFragment.class
			.getSimpleName();

	private static final String ARGUMENT_SELECTED_ITEMS_COUNT = "ARGUMENT_SELECTED_ITEMS_COUNT";
	private static final String ARGUMENT_COVER_LOCAL_ID = "ARGUMENT_COVER_LOCAL_ID";
	/**
	 * Weak so the dialog does not keep the receiver alive; null until setResultReceiver is called.
	 */
	private WeakReference<DeleteAlbumsDialogResultReceiver> resultReceiver;

	/**
	 * UI references
	 */
	private ImageView mImageCentral;

	/**
	 * Package-private factory; the receiver is not part of the arguments and must be set
	 * separately after creation.
	 */
	static DeleteAlbumsDialogFragment newInstance(long coverLocalId,
			int selectedItemsCount) {

		DeleteAlbumsDialogFragment deleteDialog = new DeleteAlbumsDialogFragment();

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mRootView = inflater.inflate(R.layout.dialogfragment_album_delete,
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
						"dialog_delete_album_cancel_click");
				dismiss();
			}
		});

		PFButton mDeleteButton = (PFButton) mRootView
				.findViewById(R.id.delete_button_delete);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent(
						"dialog_delete_album_delete_click");

				// With no receiver the delete action is not run, but the dialog is still
				// dismissed.
				DeleteAlbumsDialogResultReceiver receiver = getResultReceiver();
				if (receiver != null) {
					receiver.performDeleteLabelsAction();
				}
				dismiss();
			}
		});

		int selectedItemsCount = getArguments().getInt(
				ARGUMENT_SELECTED_ITEMS_COUNT);
		// With a count of zero or less, the header keeps the layout's default image and title.
		if (selectedItemsCount > 0) {
			mImageCentral.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The thumbnail URL is built from the cover id alone, with the flag true and no local
            // path or gallery id.
            String url = BriveLinImageLoader.getValidURLThumbnail(getArguments().getLong(ARGUMENT_COVER_LOCAL_ID),
                                            true, null, null);
            BriveLinImageLoader.displayImage(url, mImageCentral);

			PFTextView mDeleteText = (PFTextView) mRootView
					.findViewById(R.id.delete_header_title_textview);

			// For example, a count of 3 picks delete_album_photos and a count of 1 picks
			// delete_album_photo; the chosen word is then put into delete_album_title with
			// String.format.
			String s = selectedItemsCount > 1 ? getString(R.string.delete_album_photos)
					: getString(R.string.delete_album_photo);

			mDeleteText
					.setText(String.format(getString(R.string.delete_album_title), s));
		}

		return mRootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops BriveLinImageLoader through a static call each time this dialog pauses.
		BriveLinImageLoader.stop();
	}

	public void setResultReceiver(
			DeleteAlbumsDialogResultReceiver resultReceiver) {
		this.resultReceiver = new WeakReference<DeleteAlbumsDialogResultReceiver>(
				resultReceiver);
	}

	/**
	 * Returns null when no receiver was set or when the referent has been garbage-collected.
	 */
	public DeleteAlbumsDialogResultReceiver getResultReceiver() {
		return this.resultReceiver != null ? this.resultReceiver.get() : null;
	}

	/**
	 * Implemented by the caller that registers itself with setResultReceiver.
	 */
	public interface DeleteAlbumsDialogResultReceiver {

		public void performDeleteLabelsAction();
	}

}

/*
 * Shows one photo at a time in a full-screen swipeable pager, keeping a window of neighbouring
 * items loaded from the database around the selected item. onCreate reads the starting item and
 * content URI from the intent and builds the adapter with just that item. It then asks DBManager
 * for neighbours, and the result receiver swaps the window in and jumps back to the selected
 * item's new index. Each page change refreshes caption, date and the sync-state indicator, which
 * also enables or disables the action buttons, and reloads the window when the pager nears either
 * edge. A content observer, active between onResume and onPause, reloads on data changes, while
 * share, album-add and delete act on the selected item through BriveLinCore.
 */
package com.brivelin.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.core.AlbumItemsAddCoreResponseReceiver;
import com.brivelin.core.DeleteItemsCoreResponseReceiver;
import com.brivelin.core.BriveLinCore;
import com.brivelin.core.ShareCoreResponseReceiver;
import com.brivelin.db.DBManager;
import com.brivelin.db.DBResultReceiver;
import com.brivelin.db.model.DBResult;
import com.brivelin.db.model.ItemResultList;
import com.brivelin.lib.R;
import com.brivelin.model.Item;
import com.brivelin.model.ItemSyncState;
import com.brivelin.model.Label;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widget.CustomViewPager;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.ui.widget.TouchImageView;
import com.brivelin.utils.TimeAgo;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Also receives the confirmed results of the album and delete dialogs it opens, through
 * performAlbumsAddAction and performDeleteItemsAction.
 */
public class PhotoViewActivity extends BaseAuthorizedActivity
		implements AlbumAddDialogFragment.AlbumAddDialogResultReceiver,
		DeleteDialogFragment.DeleteItemsDialogResultReceiver {

	private static final String TAG = PhotoViewActivity.class.getSimpleName();

    /**
     * Width handed to every PhotoViewFragment the adapter creates; 0 when the extra is absent.
     */
    public static final String EXTRA_THUMB_WIDTH = "extra_thumb_width";
    /**
     * Parsed into contentUri, which scopes every neighbour query made by reloadItems.
     */
    public static final String EXTRA_IMAGE_URI = "extra_image_uri";
    /**
     * Serializable Item shown first; without it prepareInitialItem builds a placeholder item.
     */
    public static final String EXTRA_IMAGE_ITEM = "extra_image_item";
    /**
     * Read at delete time from the current intent; a non-empty value is passed to deleteItems and
     * flags the delete receiver.
     */
    public static final String EXTRA_LABEL_ID = "extra_label_id";

	/**
	 * Id of the placeholder item used when the intent carries no item.
	 */
	private static final int DEFAULT_DB_ITEM_ID = -1;

    private CustomViewPager mPager;
    private ImagePagerAdapter mAdapter;
    private PFTextView mCaption;
    private PFTextView mTitleDate;
    private RelativeLayout mCloseButton;

    private LinearLayout mInfoLinear;
    private ImageButton mInfoButton;

    private LinearLayout mShareLinear;
    private ImageButton mShareButton;

    private LinearLayout mRemoveLinear;
    private ImageButton mRemoveButton;

    private LinearLayout mAddLinear;
    private ImageButton mAddButton;

    private ImageButton fullySyncedIndicator;

	private Uri contentUri;
	private RelativeLayout lHeader;
	private LinearLayout lFooter;

    /**
     * Used only as the initial capacity of the adapter's position map.
     */
    private static final int CACHED_PAGE_AMOUNT = 5;
    /**
     * The pager keeps up to two pages alive on each side of the visible one.
     */
    private static final int CACHED_PAGE_OFFSET = 2;
	/**
	 * The screen always acts on exactly one photo; this count goes to the album and delete dialogs
	 * and their receivers.
	 */
	private final int selectedItemsCount = 1;
	/**
	 * Passed to getNeighborItems as the window distance around the centre item.
	 */
	private final int distanceToWindowBorder = 9;
	/**
	 * Integer division gives 4. A page change reloads when position < 4 or count - position < 4.
	 * Example: with 12 items, position 9 gives 12 - 9 = 3 and reloads, while position 5 gives 7
	 * and does not.
	 */
	private final int reloadingDistance = (distanceToWindowBorder / 2);
    
    /**
     * True while header and footer are shown; flipped by each showOrHideToolbar call.
     */
    private boolean bShowToolbar = true;

    /**
     * Built lazily on the first indicator click and reused after that. Its layout and upgrade link
     * stay as first built until hideToast clears it.
     */
    private Toast messageToast;
    /**
     * Pixel offsets from the top-right corner where the sync-state toast appears.
     */
    private final int toastOffsetX = 32;
    private final int toastOffsetY = 80;

	/**
	 * Item currently on screen. Caption, date, indicator state and every action read it, and it is
	 * non-null from onCreate on.
	 */
	private Item selectedItem = null;
	/**
	 * Set by reloadItems and cleared only when a result containing the selected item is applied,
	 * so a second neighbour query is not started while one is pending.
	 */
	private boolean isDataReloading = false;

	// tracks whether the photo is zoomed in, parent: TouchImageView
	private TouchImageView.TouchEventListener touchEventListener = new TouchImageView.TouchEventListener() {

		// Set by onZoom and cleared by onZoomToOriginal; setZoomMode writes only on an actual
		// change.
		private boolean isZoomMode = false;

		void setZoomMode(boolean mode) {
			if(isZoomMode != mode) {
				isZoomMode = mode;
			}
		}

		boolean getZoomMode() {
			return isZoomMode;
		}

		@Override
		public void onZoom() {
			setZoomMode(true);
		}

		@Override
		public void onZoomToOriginal() {
			setZoomMode(false);
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features and the fullscreen flag are applied before setContentView, because
        // requestWindowFeature is rejected once content has been set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photoview);
        // Set up front, so the caller gets RESULT_OK however this screen is closed.
        setResult(Activity.RESULT_OK);

        final Intent intent = getIntent();
        final String imageUri = intent.getStringExtra(EXTRA_IMAGE_URI);
        // The image URI extra is required, since Uri.parse does not accept null.
        contentUri = Uri.parse(imageUri);
        // Must run before the adapter and the caption setup, which both read selectedItem.
        prepareInitialItem(intent);

        mPager = (CustomViewPager) findViewById(R.id.photoview_pager);
        mPager.setPagingEnabled(true);
        mPager.setOffscreenPageLimit(CACHED_PAGE_OFFSET);
        // The adapter starts with only the selected item and starts the first neighbour query
        // itself.
        initPagerAdapter(selectedItem,
                intent.getIntExtra(EXTRA_THUMB_WIDTH, 0));

        mCaption = (PFTextView) findViewById(R.id.photoview_photo_caption);
        mCaption.setText(selectedItem.caption);

        mTitleDate = (PFTextView) findViewById(R.id.photoview_photo_date_name);
        // The creation time is shown in relative form by TimeAgo.
        mTitleDate.setText(TimeAgo.time(selectedItem.created, this, true));

        mCloseButton = (RelativeLayout) findViewById(R.id.photoview_home);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	PhotoViewActivity.this.finish();
            	PhotoViewActivity.this.overridePendingTransition (R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        });

        lFooter = (LinearLayout) findViewById(R.id.photoview_footer);
        lHeader = (RelativeLayout) findViewById(R.id.photoview_header);

        mAddLinear = (LinearLayout) findViewById(R.id.photoview_action_add);
        mAddButton = (ImageButton) findViewById(R.id.photoview_action_add_button);
        // Each action gets the same listener on both the icon and its container, so a tap on
        // either triggers it.
        View.OnClickListener mAddListener = new View.OnClickListener() {
            public void onClick(View v) {
            	MixpanelProvider.getAndroid(PhotoViewActivity.this).trackEvent("photoview_albums_click");
                showAddAlbumDialog();
            }
        };
        mAddButton.setOnClickListener(mAddListener);
        mAddLinear.setOnClickListener(mAddListener);

        mInfoLinear = (LinearLayout) findViewById(R.id.photoview_action_comment);
        mInfoButton = (ImageButton) findViewById(R.id.photoview_action_comment_button);
        View.OnClickListener mInfoListener = new View.OnClickListener() {
            public void onClick(View v) {
            	MixpanelProvider.getAndroid(PhotoViewActivity.this).trackEvent("photoview_info_click");
                showInfoDialog();
            }
        };

        mInfoButton.setOnClickListener(mInfoListener);
        mInfoLinear.setOnClickListener(mInfoListener);

        mRemoveLinear = (LinearLayout) findViewById(R.id.photoview_action_remove);
        mRemoveButton = (ImageButton) findViewById(R.id.photoview_action_remove_button);
        View.OnClickListener mRemoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				MixpanelProvider.getAndroid(PhotoViewActivity.this).trackEvent("photoview_delete_click");
                showDeleteDialog();
            }
        };

        mRemoveButton.setOnClickListener(mRemoveListener);
        mRemoveLinear.setOnClickListener(mRemoveListener);

        mShareLinear = (LinearLayout) findViewById(R.id.photoview_action_share);
        mShareButton = (ImageButton) findViewById(R.id.photoview_action_share_button);
        View.OnClickListener mShareListener = new View.OnClickListener() {
            public void onClick(View v) {
            	MixpanelProvider.getAndroid(PhotoViewActivity.this).trackEvent("photoview_share_click");
                showShareEmailDialog();
            }
        };
        mShareButton.setOnClickListener(mShareListener);
        mShareLinear.setOnClickListener(mShareListener);

        // Same view as fullySyncedIndicator. This default toast stays only while the item's upload
        // state is null, because otherwise updateViewState replaces the listener.
        View syncIndicator = findViewById(R.id.fully_synced_indicator);
        syncIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PhotoViewActivity.this, R.string.full_photo_fully_synced_toast, Toast.LENGTH_SHORT).show();
            }
        });

        fullySyncedIndicator = (ImageButton) findViewById(R.id.fully_synced_indicator);

        mPager.setOnPageChangeListener(pageChangeListener);
        // Must come after all action views are found, since it enables or disables them.
        setupSyncIndicator();

		// When the resource flag is false, the album action is removed from the layout entirely.
		if (!getResources().getBoolean(R.bool.has_albums))
			mAddLinear.setVisibility(View.GONE);
    }

	private void prepareInitialItem(final Intent intent) {
		Serializable ser = intent.getSerializableExtra(EXTRA_IMAGE_ITEM);
		// Placeholder for a missing item: id -1, empty caption, created at 0.
		if(ser == null) {
			selectedItem = new Item();
			selectedItem.localDbID = DEFAULT_DB_ITEM_ID;
			selectedItem.caption = "";
			selectedItem.created = 0;
		} else {
			selectedItem = (Item)ser;
		}
	}

	/**
	 * Shares the selected item as a one-element id list; the receiver then opens the system share
	 * intent.
	 */
	void showShareEmailDialog() {
		if (selectedItem != null) {
			final LinkedList<Long> ids = new LinkedList<Long>();
			ids.add(selectedItem.localDbID);

			MixpanelProvider.getAndroid().trackEvent("share_click");
			BriveLinCore.shareItemsAsLabel(ids, shareReceiver());
		}
	}

	private ShareCoreResponseReceiver shareReceiver() {
		return new ShareCoreResponseReceiver(this) {
			@Override
			public void onSuccessExtensionOnGuiThread(
					BriveLinCore.CoreResult res) {
				// Only a Label result opens the share intent and reaches the base handler; any
				// other result is ignored here.
				if (res instanceof Label) {
					Label label = (Label) res;
					UiUtils.showDefaultShareIntent(PhotoViewActivity.this,
							label, null);
					super.onSuccessExtensionOnGuiThread(res);
				}
			}
		};
	}
    
	/**
	 * Setup the action buttons and the state of the sync_icon for the selected item.
	 */
	private void setupSyncIndicator() {
        // Checks run in order: unknown state hides the indicator; then the photo limit, then
        // disallowed network usage, both only for items neither fully synced nor invalid; then the
        // plain upload state. Example: a PARTIALLY_SYNCED item with the limit reached takes the
        // limit branch, which disables share and add and links its toast to UpgradePlanActivity.
        final Resources resources = this.getResources();
		final ItemSyncState uploadState = selectedItem.uploadState;

        if (uploadState == null) {
            // no known state, hide the indicator
            this.fullySyncedIndicator.setVisibility(View.GONE);

        } else if (BriveLinCentral.getInstance().isPhotoLimitReached()
                && uploadState != ItemSyncState.FULLY_SYNCED
                && !ItemSyncState.isInvalid(uploadState)) {
            final Drawable icon = resources.getDrawable(R.drawable.ic_error);
            final String message = resources.getString(
                    R.string.full_photo_photo_limit_error_toast);
            updateViewState(
                    icon, message,
                    true, false, true, false,
                    UpgradePlanActivity.class
            );

        } else if (!BriveLinCentral.isNetworkUsageAllowed()
                && uploadState != ItemSyncState.FULLY_SYNCED
                && !ItemSyncState.isInvalid(uploadState)) {
            final Drawable icon
                    = resources.getDrawable(R.drawable.ic_no_network_full);
            final String message =
                    resources.getString(R.string.full_photo_not_connected);
            // The no-network state links its toast to UpgradePlanActivity as well.
            updateViewState(
                    icon, message,
                    true, false, true, false,
                    UpgradePlanActivity.class
            );
        } else {
            // Only FULLY_SYNCED enables share, and it has no toast message, so the indicator is
            // not clickable. Add is enabled only for PARTIALLY_SYNCED, UPLOADING_BINARY and
            // FULLY_SYNCED. JUST_DISCOVERED also disables delete.
            switch (uploadState) {
                case JUST_DISCOVERED:
                    updateViewState(resources.getDrawable(R.drawable.ic_partially_synced_full),
                            resources.getString(R.string.full_photo_not_synced_toast),
                            true, false, false, false, null);
                    break;
                case PARTIALLY_SYNCED:
                    updateViewState(resources.getDrawable(R.drawable.ic_partially_synced_full),
                            resources.getString(R.string.full_photo_partially_synced_toast),
                            true, false, true, true, null);
                    break;
                case UPLOADING_BINARY:
                    updateViewState(resources.getDrawable(R.drawable.ic_uploading_full),
                            resources.getString(R.string.full_photo_partially_synced_toast),
                            true, false, true, true, null);
                    break;
                case FULLY_SYNCED:
                    updateViewState(resources.getDrawable(R.drawable.ic_fully_synced_full),
                            null,
                            true, true, true, true, null);
                    break;
                case INVALID_TOO_SMALL:
                    updateViewState(resources.getDrawable(R.drawable.ic_error_full),
                            resources.getString(R.string.full_photo_too_small_toast),
                            true, false, true, false, null);
                    break;
                case INVALID_TOO_LARGE:
                    updateViewState(resources.getDrawable(R.drawable.ic_error_full),
                            resources.getString(R.string.full_photo_too_large_toast),
                            true, false, true, false, null);
                    break;
                default:
                    updateViewState(resources.getDrawable(R.drawable.ic_error_full),
                            resources.getString(R.string.full_photo_unknown_error_toast),
                            true, false, true, false, null);
                    break;
            }
        }
	}

	/**
	 * Updates the ui elements (sync indicator, i_button, etc) on state change.
	 *
	 * @param syncIcon icon that should be displayed as sync indicator. Null for no icon.
	 * @param toastMessage text displayed when the indicator is clicked. Null for no toast.
	 * @param moveTo activity opened when the toast is clicked. Null for none.
	 */
	private void updateViewState(final Drawable syncIcon, final String toastMessage,
							final boolean infoEnabled, final boolean shareEnabled,
							final boolean deleteEnabled, final boolean addEnabled,
                             final Class<? extends Activity> moveTo) {
		// A null icon both clears the image and hides the indicator.
		fullySyncedIndicator.setImageDrawable(syncIcon);
        if (syncIcon != null) {
            fullySyncedIndicator.setVisibility(View.VISIBLE);
        } else {
            fullySyncedIndicator.setVisibility(View.GONE);
        }
		// A null message removes any earlier click listener, so the indicator stops reacting.
		fullySyncedIndicator.setOnClickListener(toastMessage == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toast and its layout are built only once. A moveTo passed on later calls has
				// no effect until hideToast clears the cached toast.
				if (messageToast == null) {
					final LayoutInflater inflater = getLayoutInflater();
					final View layout = inflater.inflate(
							R.layout.photo_view_sync_state_toast,
							(ViewGroup) findViewById(
                                    R.id.toast_layout_root));

                    if (moveTo != null) {
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The application context starts the target activity, and the
                                // slide transition is applied right after.
                                final Intent i
                                        = new Intent(getApplicationContext(), moveTo);
                                PhotoViewActivity activity = PhotoViewActivity.this;
                                activity.startActivity(i);
                                activity
                                        .overridePendingTransition(
                                                R.anim.slide_in_from_right,
                                                R.anim.slide_out_to_left
                                        );
                                // Dropping the cached toast means the next click builds a fresh
                                // one.
                                PhotoViewActivity.this.hideToast();
                            }
                        });
                    }

					// A custom-view toast anchored at the top right, using the offsets above.
					PhotoViewActivity.this.messageToast = new Toast(getApplicationContext());
					messageToast.setDuration(Toast.LENGTH_SHORT);
					messageToast.setGravity(Gravity.TOP | Gravity.RIGHT,
							toastOffsetX, toastOffsetY);
					messageToast.setView(layout);
				}

				// Only the text is refreshed on each click, so the reused toast shows the current
				// state's message.
				final TextView text = (TextView) messageToast.getView()
						.findViewById(R.id.text);
				text.setText(toastMessage);

				messageToast.show();
			}
		});

		// Buttons and their containers are toggled together, because each pair shares one
		// listener.
		mInfoButton.setEnabled(infoEnabled);
		mRemoveButton.setEnabled(deleteEnabled);
		mShareButton.setEnabled(shareEnabled);
		mAddButton.setEnabled(addEnabled);
        mInfoLinear.setEnabled(infoEnabled);
        mRemoveLinear.setEnabled(deleteEnabled);
        mShareLinear.setEnabled(shareEnabled);
        mAddLinear.setEnabled(addEnabled);
	}

    /**
     * Cancels a visible toast and forgets it, so the next indicator click rebuilds it with the
     * current upload link.
     */
    public void hideToast() {
        if (messageToast != null) {
            messageToast.cancel();
            messageToast = null;
        }
    }

    /**
     * Simple OnPageChangeListener
     */
    private ViewPager.OnPageChangeListener pageChangeListener
            = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
			// The adapter's window decides which item a page index means; indices shift each time
			// the window is replaced.
			final Item newSelectedItem = mAdapter.getItemMeta(position);

        	// This happens when itemsWindowReceiver moves the pager to the selected item's new
        	// index. Returning here stops that jump from firing another reload.
        	if(newSelectedItem.localDbID == selectedItem.localDbID) {
        		// same item is still selected, only remember the page
        		prevPage = position;
        		return;
        	}

            // prevPage is -1 until the first real page change.
            if(prevPage != -1) {
                // prevPage is the page shown before this one, so it tells the direction.
                if (prevPage > position) {
                    MixpanelProvider.getAndroid(PhotoViewActivity.this).trackEvent(
                            "photoview_previous_view");
                }
                if (prevPage < position) {
                    MixpanelProvider.getAndroid(PhotoViewActivity.this).trackEvent(
                            "photoview_next_view");
                }

            	// instantiateItem hands back the page the pager already holds
            	((PhotoViewFragment)mAdapter.instantiateItem(mPager, prevPage)).resetPhotoZoom();

            } else {
				((PhotoViewFragment)mAdapter.instantiateItem(mPager, 0)).resetPhotoZoom();
			}

            prevPage = position;

			// Every label and the indicator are refreshed from the new item before the edge check.
			selectedItem = newSelectedItem;
			Log.v(TAG, "selected item " + selectedItem.created);
        	mCaption.setText(selectedItem.caption);
        	mTitleDate.setText(TimeAgo.time(selectedItem.created, PhotoViewActivity.this, true));
			setupSyncIndicator();

            Log.v(TAG, "opening page: " + position);
            // Near either end of the window the neighbours are fetched again, centred on the newly
            // selected item.
            if(position < reloadingDistance || (mAdapter.getCount() - position) < reloadingDistance) {
            	reloadItems(selectedItem);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

		// Page shown before the current one; -1 until the first selection.
		private int prevPage = -1;

    };

	private DBResultReceiver itemsWindowReceiver = new DBResultReceiver() {
		@Override
		public void onReceiveResult(DBResult result) {
			// Results of any other type are ignored.
			if(result instanceof ItemResultList) {
				ItemResultList newItems = (ItemResultList)result;
				// verify whether the selected item is in the new item list
				boolean found = false;
				// Linear search for the selected id. The window is swapped before setCurrentItem,
				// so index i is valid in the adapter when the pager moves.
				for(int i = 0, amount = newItems.size(); i < amount; ++i) {
					if(selectedItem.localDbID == newItems.get(i).localDbID) {
						mAdapter.setItemsWindow(newItems);
						isDataReloading = false;
						mPager.setCurrentItem(i, false);
						found = true;
						break;
					}
				}
				
				// If the selected item is missing from its own neighbour list, the screen closes
				// instead of showing a different photo.
				if(!found) {
					if(BriveLinConfig.BACKEND.isVerboseLogging()) {
						Log.v(TAG, "Selected item not found in new item list. It seems to be deleted.");
					}
					finish();
				}
			}
		}
	};

	/**
	 * Asks DBManager for items within distanceToWindowBorder of the centre item under contentUri,
	 * with results going to itemsWindowReceiver. A call made while a query is pending is dropped,
	 * not queued.
	 */
	private void reloadItems(final Item centralItem) {
		if(!isDataReloading) {
			Log.v(TAG, "reloading items with center date: " + centralItem.created);
			DBManager.getInstance().getNeighborItems(centralItem, distanceToWindowBorder, contentUri, itemsWindowReceiver);
			isDataReloading = true;
		}
	}

	/**
	 * The window holds only the given item, so page 0 is selected before the neighbour query
	 * replaces the window.
	 */
	private void initPagerAdapter(final Item item, final int thumbWidth) {
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), item, thumbWidth);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0, false);
		reloadItems(item);
	}

	/**
	 * setIntent makes later getIntent calls, such as the label id at delete time, read the new
	 * intent. contentUri is not parsed again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		reloadItems(selectedItem);
	}

    /**
     * FragmentStatePagerAdapter over a replaceable list of items. positionsMap records the
     * position each item had when its fragment was created, and getItemPosition uses it to decide
     * which fragments survive a window change.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private ItemResultList itemsWindow = new ItemResultList();
        private final WeakHashMap<Object, Integer> positionsMap = new WeakHashMap<Object, Integer>(CACHED_PAGE_AMOUNT);
		private final int width;

		public ImagePagerAdapter(FragmentManager fm, final Item initialItem, final int width) {
            super(fm);
			this.itemsWindow.add(initialItem);
			this.width = width;
        }

		/**
		 * An IllegalStateException from the fragment manager is logged and reported instead of
		 * crashing.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				super.destroyItem(container, position, object);
			} catch (IllegalStateException ise) {
				MixpanelProvider.getAndroid().trackNastyError("activity_destroyed", "onDestroyItem");
				Log.e(TAG, "Fragment not added to the FragmentManager (hidden)", ise);
			}
		}

		@Override
        public final Fragment getItem(int position) {
        	final Item itemMeta = getItemMeta(position);
			final PhotoViewFragment fragment = PhotoViewFragment.newInstance(
					itemMeta, width);
			// Recorded so getItemPosition can later check whether this item still sits at the same
			// index.
			positionsMap.put(itemMeta, position);
            return fragment;
        }

		/**
		 * An out-of-range position is logged with a stack trace but not handled here; the index
		 * still goes to itemsWindow.get.
		 */
		public Item getItemMeta(final int position) {
			if (position < 0 || position >= itemsWindow.size()) {
				Log.e(TAG, "Request position that is out of bounds: " + position,
						new IllegalStateException());
			}
			return itemsWindow.get(position);
		}
        
        /**
         * Example: a fragment whose item was created at position 3 stays only if the new window
         * still has that item's id at index 3. If the item moved to 5, POSITION_NONE makes the
         * pager rebuild the page.
         */
        @Override
        public int getItemPosition(Object fragment) {
            // Keep the fragment only if its item is still at the same position.
        	final PhotoViewFragment viewFragment = (PhotoViewFragment)fragment;
            final Item imageItem = viewFragment.getImageItem();
            final Integer positionObject = positionsMap.get(imageItem);
            if (positionObject == null) {
                return POSITION_NONE;
            }

            final int oldPosition = positionObject.intValue();
            if (oldPosition < itemsWindow.size() && itemsWindow.get(oldPosition).localDbID == imageItem.localDbID) {
               return POSITION_UNCHANGED;
            }

            return POSITION_NONE;
        }
        
		/**
		 * The list is changed in place and then the pager is notified, which makes it call
		 * getItemPosition for each live fragment.
		 */
		public void setItemsWindow(final ItemResultList itemsList) {
			itemsWindow.clear();
			itemsWindow.addAll(itemsList);
			try {
				notifyDataSetChanged();
			} catch (IllegalStateException ise) {
				MixpanelProvider.getAndroid().trackNastyError("activity_destroyed", "setItemsWindow");
				Log.e(TAG, "Fragment not added to FragmentManager (hidden)",
						ise);
			}
		}

		@Override
		public int getCount() {
			return itemsWindow.size();
		}
	};

	/**
	 * Only passes the key to the base class.
	 */
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }

	/**
	 * The Handler is created when the activity is constructed on the main thread, so onChange and
	 * the reload run there.
	 */
	private ContentObserver listener = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			reloadItems(selectedItem);
		};
	};

	@Override
	public void onResume() {
		super.onResume();
		final ContentResolver resolver = BriveLinApplication.getInstance()
				.getContentResolver();
		// Only the exact update URI is observed, not its descendants. The registration is undone
		// in onPause.
		resolver.registerContentObserver(
				BriveLinContract.Items.CONTENT_URI_UPDATE, false, listener);
	}
    
    @Override
    protected void onPause() {
        final ContentResolver resolver = BriveLinApplication.getInstance().getContentResolver();
        resolver.unregisterContentObserver(listener);

		// Image loading stops along with the observer while the screen is not in the foreground.
		BriveLinImageLoader.stop();
        super.onPause();
    }

	/**
	 * Handed out so each TouchImageView can report zoom changes to this activity.
	 */
	public TouchImageView.TouchEventListener getTouchEventListener() {
		return touchEventListener;
	}

	/**
	 * Fades header and footer in or out over 300 ms. Controls are made unclickable while hidden,
	 * because the faded views keep their layout and could still be tapped.
	 */
	public void showOrHideToolbar(){
		if(!bShowToolbar){
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
		    anim.setDuration(300);
		    anim.setFillAfter(true);
		    lFooter.startAnimation(anim);
		    
		    Animation animUp = new AlphaAnimation(0.0f, 1.0f);
		    animUp.setDuration(300);
		    animUp.setFillAfter(true);
		    lHeader.startAnimation(animUp);			
		    
		    mCloseButton.setClickable(true);
		    mAddLinear.setClickable(true);
		    mInfoLinear.setClickable(true);
		    mRemoveLinear.setClickable(true);
		    mShareLinear.setClickable(true);
		    
		    mAddButton.setClickable(true);
		    mInfoButton.setClickable(true);
		    mRemoveButton.setClickable(true);
		    mShareButton.setClickable(true);
		    
		    // Showing the toolbar makes the indicator visible regardless of the item's current
		    // sync state.
		    fullySyncedIndicator.setVisibility(View.VISIBLE);
		    
		} else {
			// Clears any earlier fade before the fade-out starts.
			lFooter.setAnimation(null);
			lHeader.setAnimation(null);
			
			AnimationSet myAnimationTop = new AnimationSet(false);
			myAnimationTop.setFillAfter(true);
			
						
		    Animation anim = new AlphaAnimation(1.0f, 0.0f);
		    anim.setDuration(300);
		    anim.setFillAfter(true);
			myAnimationTop.addAnimation(anim);
			lFooter.startAnimation(myAnimationTop);
			
			AnimationSet myAnimationBottom = new AnimationSet(false);
			myAnimationBottom.setFillAfter(true);

		    Animation animUp = new AlphaAnimation(1.0f, 0.0f);
		    animUp.setDuration(300);
		    myAnimationBottom.addAnimation(animUp);
		    lHeader.startAnimation(myAnimationBottom);
		    
		    
		    mCloseButton.setClickable(false);
		    mAddLinear.setClickable(false);
		    mInfoLinear.setClickable(false);
		    mRemoveLinear.setClickable(false);
		    mShareLinear.setClickable(false);
		    
		    mAddButton.setClickable(false);
		    mInfoButton.setClickable(false);
		    mRemoveButton.setClickable(false);
		    mShareButton.setClickable(false);
		    
		    fullySyncedIndicator.setVisibility(View.GONE);
		}
		
		// The flag flips only after the animations and clickability match the new state.
		bShowToolbar = !bShowToolbar;

	}

    /**
     * An existing "album" dialog is removed in the same transaction, so only one is shown. The
     * transaction joins the back stack, so Back closes the dialog first.
     */
    void showAddAlbumDialog() {
    	if(selectedItem != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("album");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// Create and show the dialog, passing our selected count
			AlbumAddDialogFragment newFragment = AlbumAddDialogFragment.newInstance(this.selectedItemsCount);
			newFragment.setResultReceiver(this);
			newFragment.show(ft, "album");    
    	}
    }

	/**
	 * The info dialog gets the selected item directly and returns no result.
	 */
	void showInfoDialog() {
		if(selectedItem != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("info");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// Create and show the dialog for the selected item
			InfoDialogFragment newFragment = InfoDialogFragment.newInstance(selectedItem);
			newFragment.show(ft, "info");
		}
    }
	
    void showDeleteDialog() {
    	if(selectedItem != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("delete");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);			
			
			// Create and show the dialog, passing our selected count
			DeleteDialogFragment newFragment = DeleteDialogFragment.newInstance(selectedItem.localDbID, this.selectedItemsCount);
			newFragment.setResultReceiver(this);
			newFragment.show(ft, "delete");
    	}
    }

	@Override
	public void performAlbumsAddAction(final List<Long> selectedLabelIds) {
    	// A one-element list of the selected id. Its size and the label count go to the receiver
    	// along with the request.
    	final List<Long> selectedItemsIds = Arrays.asList(selectedItem.localDbID);
        final AlbumItemsAddCoreResponseReceiver responseReceiver =
        		new AlbumItemsAddCoreResponseReceiver(this, selectedItemsIds.size(), selectedLabelIds.size());
		BriveLinCore.addLabelsToItems(selectedLabelIds, selectedItemsIds, responseReceiver);
	}

	@Override
	public void performDeleteItemsAction() {
		final List<Long> selectedItemsIds = Arrays.asList(selectedItem.localDbID);
		// The label id comes from the current intent. Its presence tells the receiver whether the
		// delete happened inside a label.
		final String labelId = getIntent().getStringExtra(PhotoViewActivity.EXTRA_LABEL_ID);
		final DeleteItemsCoreResponseReceiver responseReceiver = new DeleteItemsCoreResponseReceiver(this, selectedItemsIds.size(), !TextUtils.isEmpty(labelId));
		BriveLinCore.deleteItems(selectedItemsIds, labelId, responseReceiver);
	}

	/**
	 * Interface for querying provider
	 */
	public interface ItemsQuery {
		/**
		 * Each index constant matches its column's position in PROJECTION; for example
		 * ITEM_CAPTION is 4, which is "item_caption".
		 */
		int ALL_TOKEN = 1;
		String[] PROJECTION = { "items._id", "item_id", "item_local_id",
			    		"item_state_upload", "item_caption", "item_created",
			    		"item_local_path", "item_height", "item_width"};
		int ID = 0;
		int ITEM_ID = 1;
		int ITEM_GALLERY_ID = 2;
		int ITEM_STATE_UPLOAD = 3;
		int ITEM_CAPTION = 4;
		int ITEM_CREATED = 5;
		int ITEM_LOCAL_PATH = 6;
		int ITEM_HEIGHT = 7;
		int ITEM_WIDTH = 8;
	}
}

/*
 * Runs the side menu. It shows the signed-in user's name and picture, a synced-item count with a
 * storage progress bar, and a statistics bubble opened from the storage entry. It also hides
 * entries according to resources and account state. Views are looked up once in onCreateView.
 * onStart builds two listeners, onResume refreshes the menu and registers them with the stats
 * cache and shared preferences, onPause unregisters them, and onStop drops them and closes the
 * bubble. The bubble field doubles as the shown flag, so every show, hide and refresh path checks
 * it first.
 */
package com.brivelin.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBCache;
import com.brivelin.db.DBCacheOnUpdateListener;
import com.brivelin.db.DBManager;
import com.brivelin.db.model.StatisticsResult;
import com.brivelin.lib.R;
import com.brivelin.model.StatisticsCounter;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.model.User;
import com.brivelin.ui.widget.ActionBarFragment;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.ui.widget.PopupContainer;
import com.brivelin.ui.widget.StatisticsBubble;
import com.brivelin.utils.Partnerships;
import com.brivelin.utils.debug.InternalDebugActivity;
import com.brivelin.utils.mixpanel.MixpanelProvider;

public class MenuFragment extends SherlockFragment implements PopupContainer, ActionBarFragment {

    private static final String TAG = MenuFragment.class.getSimpleName();

    /**
     * Delay in milliseconds before the bubble is rebuilt after a configuration change.
     */
    private static final long ANIMATION_DELAY = 800l;

    private View mRootView;

    private ImageView profileImage;
    private View upgradeButton;
    private View storageButton;
    private ProgressBar storageBar;
    private PFTextView storageText;
    private PFTextView headerText;
    private PFTextView photoCounter;
    /**
     * Non-null exactly while a bubble is shown; hideStatsPopup resets it, and isPopupShown relies
     * on that.
     */
    private StatisticsBubble statisticsPopup;

    private View statsInfoIcon;

    /**
     * Created in onStart and nulled in onStop. The same instances must be passed to both register
     * and remove, so they are kept in fields.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener;

    private DBCacheOnUpdateListener dbCacheListener;

    /**
     * Storage text and progress are recomputed first, then entries are hidden for premium or
     * unlimited accounts, then the header is rewritten. Runs on resume and on every preference
     * change.
     */
    private void refreshMenuUi() {
        updateDataStorage();
        customizeMenuEntries();
        refreshProfile();
    }

    /**
     * Returns true only when a shown bubble was dismissed; with no bubble it returns false and
     * changes nothing.
     */
    public boolean onHandleBackButton() {
        return hideStatsPopup();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        /**
         * Refresh the popup on the screen rotation
         * The delay is inserted, to wait while the rotation animation will be finished
         */
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again when the delay ends, because the bubble may have been dismissed
                // meanwhile. forceRecreate rebuilds it so it is shown against the info icon of the
                // new layout.
                if (isPopupShown()) {
                    showStatsPopup(true);
                }
            }
        }, ANIMATION_DELAY);

    }

    @Override
    public void onScreenTouched() {

        // The returned flag is ignored here.
        hideStatsPopup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_menu, null);

        // Entries are hidden before the view holder runs. setViewHolder must precede
        // setupClickListeners, which attaches handlers to the views it finds.
        setupMenuEntries();

        setViewHolder(mRootView);

        setupClickListeners();

        // The fragment object, with fields such as statisticsPopup, is kept across activity
        // re-creation, while onCreateView still runs again.
        setRetainInstance(true); // to retain the fragment

        return mRootView;
    }

    /**
     * Boolean resources decide whether the sources and albums entries appear; the null checks
     * allow layouts that lack those items.
     */
    private void setupMenuEntries() {
        if (!getResources().getBoolean(R.bool.has_sources)) {
            View sourcesMenuItem = mRootView.findViewById(R.id.menu_item_sources);
            if (sourcesMenuItem != null) {
                sourcesMenuItem.setVisibility(View.GONE);
            }
        }
        if (!getResources().getBoolean(R.bool.has_albums)) {
            View albumsMenuItem = mRootView.findViewById(R.id.menu_item_albums);
            if (albumsMenuItem != null) {
                albumsMenuItem.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void prepareActionBar() {

        // Needs the fragment to be attached to a Sherlock activity with an action bar.
        SherlockFragmentActivity sherlockActivity = getSherlockActivity();
        ActionBar supportActionBar = sherlockActivity.getSupportActionBar();

        supportActionBar.setCustomView(R.layout.actionbar_title_single);

        PFTextView titleText = (PFTextView) supportActionBar.getCustomView().findViewById(R.id.action_title_text);

        titleText.setText(getString(R.string.app_name));
    }

    /**
     * Three cases: with no bubble, one is built and shown; a shown bubble with forceRecreate is
     * dismissed and rebuilt; a shown bubble without it is kept. In every case the counters are
     * then reloaded from the stats cache.
     */
    public void showStatsPopup(boolean forceRecreate) {

        if (!isPopupShown()) {
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.d(TAG, "Request to show the statistics bubble. Construct a new one");
            }
            createAndShowStatPopup();

        } else if (forceRecreate) {
            hideStatsPopup();
            createAndShowStatPopup();

        } else {
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.d(TAG, "Request to show the statistics bubble. Update an existing");
            }
        }

        updateSyncStatistics();
    }

    private void createAndShowStatPopup() {

        // The event is tracked on every construction, including rebuilds after rotation.
        MixpanelProvider.getAndroid().trackEvent("menu_menu_buble_info_click");

        // Built with this fragment as its container and the application context, then shown at the
        // statistics info icon inside the storage entry.
        statisticsPopup = new StatisticsBubble(this, getActivity().getApplicationContext());

        statisticsPopup.show(statsInfoIcon);
    }

    private boolean hideStatsPopup() {
        boolean result = false;

        if (isPopupShown()) {
            statisticsPopup.dismiss();
            statisticsPopup = null;
            result = true;
        }

        return result;

    }

    /**
     * Requires initListeners to have run; onResume calls it after onStart has built both
     * listeners.
     */
    public void registerListeners() {
        DBManager.getInstance().getDBCache().addUpdateListener(DBCache.CacheType.STATS, dbCacheListener);
        BriveLinCentral.getPreferences().registerOnSharedPreferenceChangeListener(sharedPrefsListener);
    }

    /**
     * Must receive the same objects that were registered, which is why onStop nulls them only
     * after onPause has called this.
     */
    public void removeListeners() {
        DBManager.getInstance().getDBCache().removeUpdateListener(DBCache.CacheType.STATS, dbCacheListener);
        BriveLinCentral.getPreferences().unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
    }

    /**
     * Passes the just discovered, failed, fully synced and syncing counters to the bubble in that
     * order; does nothing while no bubble is shown.
     */
    private void updateSyncStatistics() {

        if (isPopupShown()) {
            StatisticsResult fullStats = DBManager.getInstance().getDBCache().getCachedStatsItems();
            statisticsPopup.refreshStatistics(
                    fullStats.get(StatisticsCounter.StatisticsCounterName.JUST_DISCOVERED).getValue(),
                    fullStats.get(StatisticsCounter.StatisticsCounterName.FAILED_ITEMS).getValue(),
                    fullStats.get(StatisticsCounter.StatisticsCounterName.FULLY_SYNCED).getValue(),
                    fullStats.get(StatisticsCounter.StatisticsCounterName.SYNCING).getValue());
        }
    }

    private boolean isPopupShown() {
        return statisticsPopup != null;
    }

    /**
     * storageBar, storageText and statsInfoIcon are searched inside the storage entry, so they
     * resolve only if the layout nests them there.
     */
    private void setViewHolder(View rootView) {
        profileImage = (ImageView) rootView.findViewById(R.id.menu_header_imageview);
        upgradeButton = rootView.findViewById(R.id.menu_item_upgrade);
        storageButton = rootView.findViewById(R.id.menu_item_storage);
        storageBar = (ProgressBar) storageButton.findViewById(R.id.menu_progress_bar);
        storageText = (PFTextView) storageButton.findViewById(R.id.menu_progress_text);
        headerText = (PFTextView) rootView.findViewById(R.id.menu_header_text);
        photoCounter = (PFTextView) rootView.findViewById(R.id.menu_item_timeline_photos);
        statsInfoIcon = storageButton.findViewById(R.id.menu_statistics_info_icon);
    }

    private void setupClickListeners() {

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without the backend debug flag the tap does nothing.
                if (BriveLinConfig.BACKEND.isDebugScreenAllowed()) {
                    MenuFragment.this.startActivity(new Intent(MenuFragment.this.getSherlockActivity()
                            .getApplicationContext(), InternalDebugActivity.class));
                }
            }
        });

        storageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // false keeps an open bubble and only refreshes its counters.
                showStatsPopup(false);
            }
        });
    }

    /**
     * Runs only with a token. It only ever hides views, so a hidden entry stays hidden until the
     * view is inflated again.
     */
    private void customizeMenuEntries() {

        if (!BriveLinCentral.isEmptyToken()) {
            BriveLinCentral centralInstance = BriveLinCentral.getInstance();

            // Upgrade stays visible for non-premium users and for premium users of the GLOBE
            // partner.
            if (centralInstance.isPremiumUser() && !Partnerships.belongsToPartner(Partnerships.Partner.GLOBE)) {
                upgradeButton.setVisibility(View.GONE);
            }

            if (centralInstance.isUnlimitedStorage()) {
                storageBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a first or last name present, the header reads the first name and then the last name.
     * With neither, it shows the email plus a trailing space, and with no token a single space.
     * TextUtils.isEmpty treats null and empty alike.
     */
    private void refreshProfile() {

        String name, email;

        if (!BriveLinCentral.isEmptyToken()) {
            User currentUser = BriveLinCentral.getData().user;

            if (!TextUtils.isEmpty(currentUser.firstName) || !TextUtils.isEmpty(currentUser.lastName)) {
                name = currentUser.firstName;
                email = currentUser.lastName;

            } else {
                name = currentUser.email;
                email = "";
            }
        } else {
            name = email = "";
        }

        headerText.setText(String.format("%s %s", name, email));

        BriveLinCentral.setProfilePicture(profileImage);
    }

    /**
     * Signed out: undefined texts and a full bar at 100. Signed in: the fully synced count against
     * the plan's item limit, with a separate format when that limit tests as unlimited.
     */
    private void updateDataStorage() {

        int progress = 0;
        String dataStorage, timelinePhotos;

        if (BriveLinCentral.isEmptyToken()) {
            timelinePhotos = getString(R.string.menu_timeline_photos_undefined);
            dataStorage = getString(R.string.menu_progress_undefined);
            progress = 100;

        } else {
            BriveLinCentral centralInstance = BriveLinCentral.getInstance();

            SubscriptionPlan currentPlan = centralInstance.getCurrentSubscriptionPlan();

            StatisticsResult fullStats = DBManager.getInstance().getDBCache().getCachedStatsItems();

            long currentItems = fullStats.get(StatisticsCounter.StatisticsCounterName.FULLY_SYNCED).getValue();
            long totalItems = currentPlan.getItemLimit();

            String menuFormat = getString(R.string.menu_progress);
            if (SubscriptionPlan.testUnlimited(totalItems)) {
                menuFormat = getString(R.string.menu_progress_unlimited_menu);
            }

            timelinePhotos = String.format(getString(R.string.menu_timeline_photos), currentItems);

            dataStorage = String.format(menuFormat, currentItems, totalItems);

            // Rounds up so any synced fraction shows progress. 250 of 1000 gives 25000 / 1000.0 =
            // 25, while 1 of 3 gives 33.33, shown as 34. The multiplication happens in long before
            // the float division.
            progress = (int) Math.ceil((100 * currentItems) / (float) totalItems);
        }

        photoCounter.setText(timelinePhotos);
        storageText.setText(dataStorage);
        storageBar.setProgress(progress);
    }

    /**
     * The cache listener updates only the storage entry and the bubble counters. Any preference
     * change, whatever the key, reruns the full menu refresh.
     */
    private void initListeners() {
        dbCacheListener = new DBCacheOnUpdateListener() {

            @Override
            public void onUpdate() {
                updateDataStorage();
                updateSyncStatistics();
            }
        };

        sharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                refreshMenuUi();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // Must run before onResume registers the listeners.
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The refresh comes before registration so the menu is current even if no change
        // notification arrives.
        refreshMenuUi();

        registerListeners();

        // Updates a bubble that stayed open through a pause or a re-creation.
        if (isPopupShown()) {
            updateSyncStatistics();
        }
    }

    @Override
    public void onPause() {
        // Unregistered before the superclass call so no callback reaches the menu after pausing.
        removeListeners();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Cleared only after onPause removed them; the bubble is closed so none stays open while
        // stopped.
        sharedPrefsListener = null;
        dbCacheListener = null;
        hideStatsPopup();
        super.onStop();
    }
}

/*
 * Drives the settings screen: it inflates one layout, binds its widgets once in onCreateView, then
 * on every onResume attaches three listeners (stats cache, shared preferences, Facebook
 * login/logout broadcasts) and redraws the upload, gallery sync, connected services and account
 * sections, detaching the listeners again in onPause. Each connected-service row carries a
 * ServiceViewHolder as its view tag, and updateServiceEntry writes that row's subtitle and
 * checkbox. The row's click handler later reads the checkbox to decide between disconnecting and
 * connecting. Preference toggles write straight to BriveLinCentral, and analytics events go
 * through MixpanelProvider. Order matters: widgets and tags must exist before any section is
 * prepared.
 */
package com.brivelin.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Session;
import com.google.gson.JsonElement;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.DBCache;
import com.brivelin.db.DBCacheOnUpdateListener;
import com.brivelin.db.DBManager;
import com.brivelin.db.model.StatisticsResult;
import com.brivelin.lib.R;
import com.brivelin.model.Service;
import com.brivelin.model.StatisticsCounter;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.responsehandler.DeleteInstagramResponseHandler;
import com.brivelin.ui.widget.ActionBarFragment;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.Constants;
import com.brivelin.utils.Utils;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings Fragment. This will display the user profile and account type.
 * It will also display online photo content providers of the current
 * BriveLin account.
 */
public class SettingsFragment extends SherlockFragment 
    implements InstagramAuthenticationDialog.InstagramAuthenticationDialogResultReceiver, ActionBarFragment
{
    /**
     * Root of the inflated settings layout; every findViewById in this class searches under it, so
     * it must be set in onCreateView before any setup or prepare method runs.
     */
    private View mRootView;

    // Constants
    public static final String EXTRA_TITLE_NAME = "extra_title";
    /**
     * Intent extra keys read by the web view screen; onWebView fills both from the clicked item's
     * view id.
     */
    public static final String EXTRA_URL = "extra_url";
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Fragment-manager tag for the Instagram authentication dialog shown from the Instagram row.
     */
    private static final String INSTAGRAM_DIALOG_TAG = InstagramAuthenticationDialog.class.getSimpleName();

    /**
     * Pairs the subtitle text and the connection checkbox of one service row; setupViewHolders
     * stores it as the row view's tag, and each later getTag cast depends on that having happened
     * first, because an unset tag yields null.
     */
    private class ServiceViewHolder {
        TextView subtitle;
        CheckBox isConnected;

        public ServiceViewHolder(TextView subtitle, CheckBox isConnected) {
            this.subtitle = subtitle;
            this.isConnected = isConnected;
        }
    }

    // Content Providers
    private View facebookButton;
    private View instagramButton;
    private View flickrButton;
    private View gmailButton;

    // Upload Section
    private CheckBox onlyWifiCheckbox;
    /**
     * The two upload checkboxes always show opposite states: each click handler sets the other to
     * the inverse of its own value.
     */
    private CheckBox withCellularCheckbox;

    // Gallery Sync
    private PFTextView pauseResumeButton;
    /**
     * Reflects the boolean preference "sync_import_folder", which defaults to true when unset.
     */
    private CheckBox galleryFoldersCheckbox;

    // Account Section
    private PFTextView accountEmail; // Account
    private PFTextView accountTypeField; // Account Type

    // Subscription
    private View subscribeOptionsButton;
    private View redeemCouponButton;

    // Storage Usage
    private PFTextView localStorageUsedField; // Local Storage

    /**
     * Its click listener is attached in updateUserProfile, not in setupWidgets, so it does nothing
     * before the first onResume.
     */
    private View upgradeAccountButton;

    // General Section
    private View termsButton; // Terms
    private View privacyButton; // Privacy Policy
    private View helpButton; // Help
    private View feedbackButton; // Feedback

    private View logoutButton; // Logout

    // Listeners
    private DBCacheOnUpdateListener dbCacheListener;
    /**
     * All three listener fields are created anew by initListeners on each registerListeners call
     * and set back to null by removeListeners; a null field means that listener is not currently
     * registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener;
    private BroadcastReceiver facebookStateChangedReceiver;

    /**
     * Builds fresh listener instances; removal must pass these same objects, which is why they are
     * kept in fields instead of being created inline at registration.
     */
    private void initListeners() {
        dbCacheListener = new DBCacheOnUpdateListener() {
            @Override
            public void onUpdate() {
                // A change in the cached statistics only affects the storage usage line, so only
                // that line is recomputed.
                updateStorageStats();
            }
        };

        sharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Preference changes can arrive while the fragment is not shown; refreshing is
                // skipped then, and onResume redraws everything anyway.
                if (isVisible()) {
                    updatePrefsViews();
                    prepareAccountSection();
                }
            }
        };

        facebookStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Update the Facebook stats
                Context appContext = getSherlockActivity().getApplicationContext();
                // The event is tracked only when an application context is available.
                if (appContext != null) {
                    MixpanelProvider.getAndroid(appContext).trackEvent("settings_facebook_success");
                }

                BriveLinCentral central = BriveLinCentral.getInstance();
                final Service service = central.getService("facebook");

                Session current = Session.getActiveSession();
                // Linked means the backend holds a valid, unexpired Facebook service record; this
                // alone is not enough to show the row as connected.
                boolean isLinked = (service != null && service.valid && !central
                        .isServiceExpired(service));
                boolean isOpen = (current != null && current.getState().isOpened());
                // Connected needs both the backend link and an open Facebook SDK session; for
                // example a valid record with a closed session gives false.
                boolean isConnected = isLinked && isOpen;

                final ServiceViewHolder holder = (ServiceViewHolder)facebookButton.getTag();
                // Passing null forces the not-connected display, because updateServiceEntry
                // rejects a null service.
                Service existingService = isConnected ? service : null;
                updateServiceEntry(existingService, holder);
            }
        };

    }

    /**
     * With isConnected false the row always shows the not-connected text and an unchecked box.
     * With true, the service is rechecked (non-null, valid, not expired), and the subtitle prefers
     * fullName, then vanityName, then the generic connected string. Example: a valid, unexpired
     * service with an empty fullName and vanityName "abc" yields subtitle "abc" and a checked box.
     */
    private void updateServiceEntry(boolean isConnected, Service service, ServiceViewHolder holder) {
        int resId = R.string.sources_service_connected;
        String text;
        if (!isConnected) {
            resId = R.string.sources_service_not_connected;
            text = getString(resId);

        } else {
            // The flag is recomputed from the service itself, so the checkbox shows the service's
            // real state rather than the value the caller passed.
            isConnected = (service != null && service.valid && !BriveLinCentral.getInstance()
                    .isServiceExpired(service));
            if (isConnected) {
                if( !TextUtils.isEmpty(service.fullName)){
                    text = service.fullName;
                }else if( !TextUtils.isEmpty(service.vanityName)){
                    text = service.vanityName;
                }else{
                    text = getString(resId);
                }
            }else{
                resId = R.string.sources_service_not_connected;
                text = getString(resId);
            }
        }

        holder.subtitle.setText(text);
        // The checked state doubles as the row's connection flag: the Facebook and Instagram click
        // handlers read it to choose disconnect or connect.
        holder.isConnected.setChecked(isConnected);
    }

    /**
     * Always passes true, so the displayed state depends only on whether the given service is
     * present, valid and unexpired.
     */
    private void updateServiceEntry(Service service, ServiceViewHolder holder) {
        updateServiceEntry(true, service, holder);
    }

    /**
     * Register Listeners for internal usages
     */
    public void registerListeners() {
        // Fresh listeners are made on each registration, so a preceding removeListeners call must
        // have unregistered the old ones.
        initListeners();

        // Only updates to the STATS cache reach this fragment.
        DBManager.getInstance().getDBCache()
                .addUpdateListener(DBCache.CacheType.STATS, dbCacheListener);
        SharedPreferences mPrefs = BriveLinCentral.getPreferences();
        mPrefs.registerOnSharedPreferenceChangeListener(sharedPrefsListener);

        // Login and logout broadcasts share one receiver, which recomputes the Facebook row from
        // the current state either way.
        IntentFilter intentFilter = new IntentFilter("com.brivelin.android.BROADCAST_LOGIN_FACEBOOK");
        intentFilter.addAction("com.brivelin.android.BROADCAST_LOGOUT_FACEBOOK");
        // Registered on the hosting activity, so the matching unregisterReceiver in
        // removeListeners must run against that same activity.
        getSherlockActivity().registerReceiver(facebookStateChangedReceiver, intentFilter);
    }

    /**
     * Remove listeners from {@link #registerListeners()}
     */
    public void removeListeners() {
        // The null checks let removeListeners run twice, as happens when the logout click calls it
        // and onPause calls it again; the second run does nothing.
        if (dbCacheListener != null) {
            DBManager.getInstance().getDBCache()
                    .removeUpdateListener(DBCache.CacheType.STATS, dbCacheListener);
            dbCacheListener = null;
        }

        if (sharedPrefsListener != null) {
            BriveLinCentral.getPreferences().unregisterOnSharedPreferenceChangeListener(
                    sharedPrefsListener);
            sharedPrefsListener = null;
        }

        if (facebookStateChangedReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the null check and the reset to null prevent.
            getSherlockActivity().unregisterReceiver(facebookStateChangedReceiver);
            facebookStateChangedReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached before redrawing, so a change arriving during or after the redraw
        // still triggers a refresh.
        registerListeners();
        // A full redraw is needed because preferences and account data may have changed while
        // paused, when no listener was attached.
        updatePrefsViews();
        prepareAccountSection();
    }

    /**
     * Redraws the preference-driven sections and rebinds their click listeners; called from
     * onResume and from the preference listener.
     */
    private void updatePrefsViews() {
        prepareUploadingSection();
        prepareGallerySection();
        prepareConnectionSections();
    }

    @Override
    public void onPause() {
        // Listeners are detached while the activity is still fully available, before the
        // superclass pause runs.
        removeListeners();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the layout parameters of the layout's root element are not
        // resolved against a container.
        mRootView = inflater.inflate(R.layout.fragment_settings, null);

        // setupWidgets assigns the view fields and setupViewHolders attaches tags to them, so the
        // two must run in this order; connection rows are filled later, in onResume.
        setupWidgets();
        setupViewHolders();
        prepareGeneralSection();
        configureDebugInformation();
        prepareLogoutButton();

        // Runs last so it can hide sections that the earlier steps already configured.
        configureVisibility();

        return mRootView;
    }

    private void configureVisibility() {
        // Resource booleans decide, per build, whether the connections section and the folder
        // import item are shown at all.
        boolean hasConnections = getResources().getBoolean(R.bool.has_connections);
        View connectionSection = mRootView.findViewById(R.id.settings_connections_section);
        if (!hasConnections && connectionSection != null) {
            connectionSection.setVisibility(View.GONE);
        }
        boolean hasAlbums = getResources().getBoolean(R.bool.has_albums);
        View importFoldersItem = mRootView.findViewById(R.id.settings_item_sync_folders);
        if (!hasAlbums) {
            importFoldersItem.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every widget once; later methods use these fields and never search the layout again
     * for them.
     */
    private void setupWidgets() {
        // Uploading
        onlyWifiCheckbox = (CheckBox)mRootView
                .findViewById(R.id.settings_item_over_wifi_checkbox);
        withCellularCheckbox = (CheckBox)mRootView
                .findViewById(R.id.settings_item_sync_roaming_checkbox);

        // Gallery Sync
        pauseResumeButton = (PFTextView)mRootView.findViewById(R.id.settings_pause_resume);
        galleryFoldersCheckbox = (CheckBox)mRootView
                .findViewById(R.id.settings_item_sync_folders_checkbox);

        // Connected Accounts Section
        facebookButton = mRootView.findViewById(R.id.settings_facebook_button);
        instagramButton = mRootView.findViewById(R.id.settings_instagram_button);
        gmailButton = mRootView.findViewById(R.id.settings_gmail_button);
        flickrButton = mRootView.findViewById(R.id.settings_flickr_button);

        // Account Section
        accountEmail = (PFTextView)mRootView.findViewById(R.id.settings_item_email_account);
        accountTypeField = (PFTextView)mRootView.findViewById(R.id.settings_account_type_status);

        // Subscriptions
        subscribeOptionsButton = mRootView.findViewById(R.id.settings_subscribe_button);
        redeemCouponButton = mRootView.findViewById(R.id.settings_redeem_coupon);

        // Storage Usage
        localStorageUsedField = (PFTextView)mRootView
                .findViewById(R.id.settings_local_storage_usage_status);

        upgradeAccountButton = mRootView.findViewById(R.id.setting_account_upgrade_button);

        // General Section
        termsButton = mRootView.findViewById(R.id.settings_terms);
        feedbackButton = mRootView.findViewById(R.id.settings_contact);
        privacyButton = mRootView.findViewById(R.id.settings_privacy);
        helpButton = mRootView.findViewById(R.id.settings_help);

        logoutButton = mRootView.findViewById(R.id.settings_button_logout);
    }

    /**
     * Helper method: Setup ViewHolders
     */
    private void setupViewHolders() {
        // Facebook and Instagram holders take their subtitle and checkbox from the whole layout by
        // id.
        facebookButton
                .setTag(new ServiceViewHolder(
                        (TextView)mRootView.findViewById(R.id.settings_item_facebook_subtitle),
                        (CheckBox)mRootView.findViewById(R.id.settings_item_facebook_checkbox)));
        instagramButton
                .setTag(new ServiceViewHolder(
                        (TextView)mRootView.findViewById(R.id.settings_item_instagram_subtitle),
                        (CheckBox)mRootView.findViewById(R.id.settings_item_instagram_checkbox)));
        // Flickr and Gmail holders are searched inside their own rows and put the row's title view
        // in the subtitle slot, so disableCheckboxEntry greys the title.
        flickrButton.setTag(new ServiceViewHolder((TextView) flickrButton.findViewById(R.id.settings_item_flickr_title),
                (CheckBox) flickrButton.findViewById(R.id.settings_item_flickr_checkbox)));
        gmailButton.setTag(new ServiceViewHolder((TextView) gmailButton.findViewById(R.id.settings_item_gmail_title),
                (CheckBox) gmailButton.findViewById(R.id.settings_item_gmail_checkbox)));
    }

    @Override
    public void prepareActionBar() {
        // Replaces the action bar with a single-title custom view and fills it with the settings
        // title.
        SherlockFragmentActivity activity = getSherlockActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_title_single);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        String title = getString(R.string.menu_settings);

        PFTextView view = ((PFTextView) actionBar.getCustomView().findViewById(R.id.action_title_text));
        view.setText(title);
    }

    /**
     * Helper method: Prepare Logout Section
     */
    private void prepareLogoutButton() {
        // Logout detaches listeners, logs the event and hands off to BriveLinCentral.performLogout
        // with the hosting activity.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Listeners are removed first so no preference, cache or broadcast callback
                    // reaches this fragment while the logout runs.
                    removeListeners();

                    SherlockFragmentActivity activity = getSherlockActivity();
                    MixpanelProvider.getAndroid(activity).trackEvent("settings_logout_click");
                    BriveLinCentral.performLogout(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });   
    }

    /**
     * Helper method: Prepare Account Section (profile and local storage)
     */
    private void prepareAccountSection() {
        // Redraws the profile first, then the storage line; called on resume and on each
        // preference change.
        updateUserProfile();
        updateStorageStats();
    }

    /**
     * Sets the email and plan name and rebinds the upgrade, subscribe and redeem handlers;
     * setOnClickListener replaces any earlier listener, so repeated calls do not stack handlers.
     */
    private void updateUserProfile() {
        BriveLinCentral brivelinCentral = BriveLinCentral.getInstance();

        // Profile
        accountEmail.setText(BriveLinCentral.getData().user.username);

        // Account Type
        SubscriptionPlan sa = brivelinCentral.getCurrentSubscriptionPlan();
        // The plan's display name is what the account type field shows.
        String accountTypeName = sa.getName();

        upgradeAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("ComesFrom", "settings_screen");
                MixpanelProvider.getAndroid(getActivity()).trackEvent("upgrade_plans_open", map);

                startActivity(new Intent(getActivity(), UpgradePlanActivity.class));
            }
        });

        // Update view UI
        accountTypeField.setText(accountTypeName);

        // Subscriptions listeners
        subscribeOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity().getApplicationContext(),
                        SettingsActivity.class);
                // The settings type extra tells SettingsActivity which screen to show; the redeem
                // handler below differs only in this value.
                i.putExtra("EXTRA_SETTINGS_TYPE", SettingsActivity.SettingsType.SUBSCRIPTION);
                startActivity(i);
            }
        });

        redeemCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity().getApplicationContext(),
                        SettingsActivity.class);
                i.putExtra("EXTRA_SETTINGS_TYPE", SettingsActivity.SettingsType.REDEEM_COUPON);
                startActivity(i);
            }
        });
    }

    /**
     * Builds the storage line from the plan's item limit and the count of fully synced items in
     * the cached statistics.
     */
    private void updateStorageStats() {
        // Retrieve Subscription Plan
        SubscriptionPlan sa = BriveLinCentral.getInstance().getCurrentSubscriptionPlan();

        // Local Storage
        String local_storage_format;
        Resources res = getResources();
        long storageSize = sa.getItemLimit();

        StatisticsResult stats = DBManager.getInstance().getDBCache()
                .getCachedStatsItems();
        StatisticsCounter counter = stats
                .get(StatisticsCounter.StatisticsCounterName.FULLY_SYNCED);

        long usage = counter.getValue();
        // The product is computed as a long, then divided as a float and rounded up; for example
        // 150 synced items against a limit of 1000 give 15, and 1 item gives 1.
        int percent = (int)Math.ceil((100 * usage) / (float)storageSize);

        // Unlimited plans use a different format string; both formats receive the same two
        // arguments, usage then percent.
        if (sa.isUnlimited()) {
            local_storage_format = res.getString(R.string.settings_local_storage_usage_unlimited);
        } else {
            local_storage_format = res.getString(R.string.settings_local_storage_usage_generic);
        }

        // Update view UI
        localStorageUsedField.setText(String.format(local_storage_format, usage, percent));
    }

    /**
     * Helper method: Prepare General Section
     */
    private void prepareGeneralSection() {
        // The activity is captured once here and used later by the feedback click handler.
        final SherlockFragmentActivity activity = getSherlockActivity();

        // Setup Listeners
        termsButton
                .setOnClickListener(new OpenWebviewClickListener(
                        "settings_terms_click", R.id.settings_terms));
        privacyButton
                .setOnClickListener(new OpenWebviewClickListener(
                        "settings_privacy_click", R.id.settings_privacy));
        helpButton.setOnClickListener(new OpenWebviewClickListener(
                "settings_about_click", R.id.settings_help));
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                MixpanelProvider.getAndroid(activity).trackEvent("settings_feedback_click");
                onSendFeedBack();
            }
        });
    }

    /**
     * Pairs an analytics event name with the id of the clicked item; on click it logs the event,
     * then onWebView maps the id to a title and page.
     */
    private class OpenWebviewClickListener implements View.OnClickListener {
        private final String mixpanelEvent;
        private final int id;

        public OpenWebviewClickListener(String mixpanelEvent, int id) {
            this.mixpanelEvent = mixpanelEvent;
            this.id = id;
        }

        @Override
        public void onClick(View button) {
            // The application context is used for tracking, so the event does not depend on the
            // fragment's activity.
            Context context = BriveLinApplication.getInstance().getApplicationContext();
            MixpanelProvider.getAndroid(context).trackEvent(mixpanelEvent);
            onWebView(id);
        }
    }

    /**
     * Helper method: Prepare Accounts sub-section
     */
    private void prepareConnectionSections() {
        // Redraws all four service rows; Facebook and Instagram also rebind their click handlers.
        prepareFacebookButton();
        prepareInstagramButton();
        prepareFlickrButton();
        prepareGmailButton();
    }

    /**
     * Flickr and Gmail rows are always shown disabled and unchecked; the second argument is null
     * because the holder's subtitle slot already holds the title.
     */
    private void prepareFlickrButton() {
        final ServiceViewHolder holder = (ServiceViewHolder)flickrButton.getTag();
        disableCheckboxEntry(holder.subtitle, null, holder.isConnected);
    }

    private void prepareGmailButton() {
        final ServiceViewHolder holder = (ServiceViewHolder)gmailButton.getTag();
        disableCheckboxEntry(holder.subtitle, null, holder.isConnected);
    }

    /**
     * Helper method: Prepare Facebook button
     */
    private void prepareFacebookButton() {
        // The initial state uses only the backend record, whereas the broadcast receiver also
        // requires an open Facebook session.
        final Service service = BriveLinCentral.getInstance().getService("facebook");

        final ServiceViewHolder holder = (ServiceViewHolder)facebookButton.getTag();
        updateServiceEntry(service, holder);

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View facebookButton) {
                final ServiceViewHolder holder = (ServiceViewHolder)facebookButton.getTag();
                // A checked box means connected, so the click disconnects; an unchecked box starts
                // the login flow.
                boolean isFacebookConnected = holder.isConnected.isChecked();
                if (isFacebookConnected) {
                    onClickFacebookLogout();
                } else {
                    onClickFacebookLogin();
                }
            }
        });
    }

    /**
     * Helper method: Prepare Instagram button
     */
    private void prepareInstagramButton() {
        // Same pattern as Facebook, with Instagram's service record and an authentication dialog
        // for connecting.
        final Service service = BriveLinCentral.getInstance().getService("instagram");

        ServiceViewHolder holder = (ServiceViewHolder)instagramButton.getTag();
        updateServiceEntry(service, holder);

        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View instagramButton) {
                final ServiceViewHolder holder = (ServiceViewHolder)instagramButton.getTag();
                boolean isInstagramConnected = holder.isConnected.isChecked();
                if (isInstagramConnected) {
                    // Disconnecting goes through the backend delete call, whose callbacks refresh
                    // the row.
                    deleteInstagramService();
                } else {
                    InstagramAuthenticationDialog dialog = new InstagramAuthenticationDialog();
                    // The dialog reports back through sentAuthResult, which refreshes the
                    // Instagram row.
                    dialog.setResultReceiver(SettingsFragment.this);
                    dialog.show(getFragmentManager(), INSTAGRAM_DIALOG_TAG);
                }
            }
        });
    }

    /**
     * Update UI with uploading preferences
     */
    private void prepareUploadingSection() {
        // Both checkboxes are derived from one stored flag, so they cannot both be checked.
        boolean syncOnlyOnWiFi = BriveLinCentral.isSyncOnlyOnWiFi();

        onlyWifiCheckbox.setChecked(syncOnlyOnWiFi);
        withCellularCheckbox.setChecked(!syncOnlyOnWiFi);

        onlyWifiCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                boolean isChecked = ((CheckBox)button).isChecked();

                MixpanelProvider.getAndroid().trackEvent(
                        "settings_sync_onlywifi_click",
                        "value_tag", isChecked);
                // Example: ticking Wi-Fi only stores true and unticks the cellular box.
                BriveLinCentral.setSyncOnlyOnWiFi(isChecked);
                withCellularCheckbox.setChecked(!isChecked);
            }
        });

        withCellularCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                JSONObject oProperties = new JSONObject();

                boolean isChecked = ((CheckBox)button).isChecked();

                try {
                    oProperties.put("value_tag", isChecked);

                    MixpanelProvider.getAndroid(getSherlockActivity())
                            .trackMixPanelEvent(
                                    "settings_sync_wifi_or_data_plan_click",
                                    oProperties);
                } catch (JSONException e) {
                    // no-op
                }

                // The stored flag is the inverse here: ticking cellular stores false for Wi-Fi
                // only and unticks the Wi-Fi box.
                BriveLinCentral.setSyncOnlyOnWiFi(!isChecked);
                onlyWifiCheckbox.setChecked(!isChecked);
            }
        });
    }

    /**
     * Update UI with Gallery Sync Information
     */
    private void prepareGallerySection() {
        // The label and icon show the action a click would take: pause while syncing, resume while
        // paused.
        boolean isSyncResumed = BriveLinCentral.isGallerySync();

        // Pause Resume Button
        pauseResumeButton.setText(isSyncResumed ? R.string.settings_pause_syncing
                : R.string.settings_resume_syncing);

        pauseResumeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                isSyncResumed ? R.drawable.ic_button_pause : R.drawable.ic_button_play, 0);

        pauseResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is the inverse of the stored one; for example, with syncing on it
                // becomes false and the pause event is logged.
                boolean isSyncGalleryResumed = !BriveLinCentral.isGallerySync();

                String eventID;
                eventID = isSyncGalleryResumed ? "settings_resume_sync_gallery_click"
                        : "settings_pause_sync_gallery_click";

                MixpanelProvider.getAndroid().trackEvent(
                        eventID,
                        "settings_pause_resume_sync_gallery_clicked_from",
                        TAG);

                // The handler only stores the new state; the label and icon change on the next
                // updatePrefsViews.
                BriveLinCentral.setGallerySync(isSyncGalleryResumed);
            }
        });

        // Import whole folder
        galleryFoldersCheckbox.setChecked(BriveLinCentral.getBoolean(
                "sync_import_folder",
                true));
        galleryFoldersCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                JSONObject oProperties = new JSONObject();

                try {
                    oProperties.put("value_tag",
                            ((CheckBox)button).isChecked());
                    // metrics - import folders
                    MixpanelProvider
                            .getAndroid(getSherlockActivity())
                            .trackMixPanelEvent(
                                    "settings_sync_importfolder_click",
                                    oProperties);
                } catch (JSONException e) {
                }

                // The box has already toggled when onClick runs, so its current state is the value
                // to store.
                BriveLinCentral.putBoolean("sync_import_folder",
                        ((CheckBox)button).isChecked());
            }
        });
    }

    /**
     * Delete the Instagram service and refresh its entry afterwards.
     */
    public void deleteInstagramService() {

        // Does nothing when no Instagram service record exists.
        final Service service = BriveLinCentral.getInstance().getService(
                "instagram");

        if (service != null) {

            BriveLinRestClient.deleteService(service.serviceId,
                    new DeleteInstagramResponseHandler() {

                        @Override
                        public void onSuccess(JsonElement response) {
                            super.onSuccess(response);
                            // Success and failure both refresh the row from the current service
                            // record, so the checkbox shows whatever state the backend left.
                            Utils.postAsync(new Runnable() {

                                @Override
                                public void run() {
                                    updateInstagram();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            super.onFailure(e);
                            Utils.postAsync(new Runnable() {

                                @Override
                                public void run() {
                                    updateInstagram();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Update UI with debugging information
     */
    private void configureDebugInformation() {
        // Update window display data
        View root = mRootView.findViewById(R.id.settings_debug_info_wrapper);
        // The debug wrapper is always shown; only the backend line below depends on configuration.
        root.setVisibility(View.VISIBLE);

        // - Version
        final TextView versionTV = ((TextView)mRootView
                .findViewById(R.id.settings_app_version));
        versionTV.setText(BriveLinCentral.getCurrentVersionName());

        // - Backend URL
        if (!BriveLinConfig.BACKEND.equals(Constants.RuntimeConfig.LIVE)) {
            mRootView.findViewById(R.id.settings_backend_url).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.settings_backend_url_separator).setVisibility(View.VISIBLE);
            ((TextView)mRootView.findViewById(R.id.settings_backend_url)).setText(BriveLinConfig.BACKEND
                    .getApiUrl());
        } else {
            mRootView.findViewById(R.id.settings_backend_url).setVisibility(View.GONE);
            mRootView.findViewById(R.id.settings_backend_url_separator).setVisibility(View.GONE);
        }
    }

    /**
     * Enable a list check-box service
     * 
     * @param mTitle Title view
     * @param mSubTitle Subtitle view
     * @param mCheckbox Checkbox widget
     */
    private void enableCheckboxEntry(PFTextView mTitle, PFTextView mSubTitle,
            CheckBox mCheckbox) {
        // Reverses disableCheckboxEntry: enables the checkbox and restores the primary text color;
        // the subtitle is optional.
        mCheckbox.setEnabled(true);
        Resources resources = getResources();
        mTitle.setTextColor(resources.getColor(R.color.text_primary_color));

        if (mSubTitle != null) {
            mSubTitle.setTextColor(resources.getColor(R.color.text_primary_color));
        }
    }

    /**
     * Disable a list check-box service
     * 
     * @param mTitle Title view
     * @param mSubTitle Subtitle view
     * @param mCheckbox Checkbox widget
     */
    private void disableCheckboxEntry(TextView mTitle, TextView mSubTitle, CheckBox mCheckbox) {
        // Also unchecks the box, so a click on the row would read it as not connected.
        mCheckbox.setEnabled(false);
        mCheckbox.setChecked(false);
        Resources resources = getResources();
        mTitle.setTextColor(resources.getColor(R.color.disable_text_color));
        if (mSubTitle != null) {
            mSubTitle.setTextColor(resources.getColor(R.color.disable_text_color));
        }
    }

    /**
     * Call this method to open Webview activity
     * 
     * @param idview id of the clicked view
     */
    public void onWebView(int idview) {
        // An id other than the three handled ones opens the screen with an empty title and
        // address.
        Intent i = new Intent(getSherlockActivity(), SettingsWebViewActivity.class);
        String sTitle = "";
        String sURL = "";
        if (idview == R.id.settings_terms) {
            sTitle = getString(R.string.settings_terms);
            sURL = "http://www.appsite.example/tos";
        } else if (idview == R.id.settings_privacy) {
            sTitle = getString(R.string.settings_privacy);
            sURL = "http://www.appsite.example/privacy";
        } else if (idview == R.id.settings_help) {
            sTitle = getString(R.string.settings_help);
            sURL = "http://www.appsite.example/aboutus";
        }
        i.putExtra(EXTRA_TITLE_NAME, sTitle);
        i.putExtra(EXTRA_URL, sURL);
        startActivity(i);
        // The slide transition is applied right after starting the activity, so it animates this
        // launch.
        getSherlockActivity().overridePendingTransition(R.anim.slide_in_from_right,
                R.anim.slide_out_to_left);
    }

    /**
     * Helper method: Send feedback by e-mail
     */
    public void onSendFeedBack() {
        try {
            // With the message/rfc822 type, startActivity throws when no app can handle the send;
            // the catch shows a failure toast instead.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                "support@appsite.example"
            });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.settings_feedback_subject));

            startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getSherlockActivity(),
                    getSherlockActivity().getString(R.string.action_fail), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Call this method to login to Facebook account
     */
    private void onClickFacebookLogin() {
        // Tracks the click, then FacebookSignInController runs the login; the row updates when the
        // login broadcast arrives.
        MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent(
                "settings_facebook_login_click");

        FacebookSignInController.callFacebookLogin(getSherlockActivity());
    }

    /**
     * Call this method to logout from Facebook account
     */
    private void onClickFacebookLogout() {
        MixpanelProvider.getAndroid(getSherlockActivity()).trackEvent(
                "settings_facebook_logout_click");

        FacebookSignInController.callFacebookLogout(getSherlockActivity());        
    }

    @Override
    public void sentAuthResult(int resultCode) {
        // The result is only logged; the row is refreshed either way from the stored service
        // record.
        if (Activity.RESULT_OK == resultCode) {
            Log.w(TAG, "Instagram is successfully connected.");
        } else {
            Log.w(TAG, "Instagram dialog has been canceled.");
        }
        updateInstagram();
    }

    /**
     * Re-reads the Instagram service and redraws its row; called from the dialog result and from
     * both delete callbacks.
     */
    private void updateInstagram(){
        // A delete answered after the screen was left has no entry to refresh
        if (!isAdded()) {
            return;
        }
        final Service service = BriveLinCentral.getInstance().getService("instagram");

        final ServiceViewHolder holder = (ServiceViewHolder)instagramButton.getTag();
        updateServiceEntry(service, holder);
    }
}

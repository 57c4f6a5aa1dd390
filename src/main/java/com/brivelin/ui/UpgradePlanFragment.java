/*
 * Builds the upgrade screen: one card per subscription plan, with prices, an upgrade or
 * unsubscribe control, storage details and a feature list, all driven by the plan data held in
 * BriveLinCentral. onCreate picks a BillingSystemDelegate and wraps it in a SubscribeHelper that
 * reports back through the SubscribeFlowListener callbacks; onCreateView and onResume then call
 * initializeSubscriptionUI. That method creates the cards into subscriptionsWidgetsList and calls
 * updateCurrentPlanControls, which fills each card and ends in buildSubscriptionListUI, stacking
 * the visible cards in the container. Every helper callback and the preference listener send
 * control back into updateCurrentPlanControls, so subscribeHelper must exist before any of these
 * run.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.common.collect.Iterators;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.billing.BillingSystemDelegate;
import com.brivelin.billing.SubscribeHelper;
import com.brivelin.billing.fake.FakeBillingSystem;
import com.brivelin.billing.globe.GlobeEggBillingProvider;
import com.brivelin.billing.googleplay.GooglePlayBillingProvider;
import com.brivelin.lib.R;
import com.brivelin.model.BillingMode;
import com.brivelin.model.Subscription;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.model.SubscriptionStyle;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.smart_coupons.BaseCoupon;
import com.brivelin.smart_coupons.CouponManager;
import com.brivelin.ui.listener.upgradeplan.AirtelAfterTrialClickListener;
import com.brivelin.ui.listener.upgradeplan.AirtelTrialClickListener;
import com.brivelin.ui.listener.upgradeplan.DropDownButtonListener;
import com.brivelin.ui.listener.upgradeplan.TrialClickListener;
import com.brivelin.ui.listener.upgradeplan.UnsubscribeClickListener;
import com.brivelin.ui.listener.upgradeplan.UpgradeClickListener;
import com.brivelin.ui.widget.ActionBarFragment;
import com.brivelin.ui.widget.PFDialogProgress;
import com.brivelin.ui.widget.PFTextView;
import com.brivelin.utils.Partnerships;
import com.brivelin.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the screen's fragment and as the SubscribeHelper's flow listener; the helper is
 * given this instance in onCreate and whenever the plan list preference changes.
 */
@SuppressWarnings("deprecation")
public class UpgradePlanFragment extends SherlockFragment implements SubscribeHelper.SubscribeFlowListener, ActionBarFragment {

    /**
     * Log tag shared by every message this fragment writes.
     */
    private static final String TAG = UpgradePlanFragment.class.getSimpleName();
    /**
     * Request code handed to UpgradeClickListener; a matching result in onActivityResult carries
     * the chosen plan, tenure and provider and starts the purchase flow.
     */
    private static final int UPGRADE_PLAN_TENURE_DIALOG_RC = 1048321;
    /**
     * Request code handed to UnsubscribeClickListener; a RESULT_OK with this code in
     * onActivityResult calls subscribeHelper.unsubscribe().
     */
    private static final int UPGRADE_PLAN_CONFIRM_UNSUBSCRIBE_DIALOG_RC = 1048322;
    /**
     * Used to keep track of entries and identify them. ID is useful to create robust layouts.
     */
    private static final int PLAN_ID_PREFIX = 913392;

    /**
     * Used for the payments-unavailable, success and coupon toasts; the verbose promo toast uses
     * LENGTH_SHORT instead.
     */
    private static final int DEFAULT_TOAST_DURATION = Toast.LENGTH_LONG;

    /**
     * Constant for the number milliseconds in a day.
     */
    private static final int MILLIS_IN_DAY = 1000 * 60 * 60 * 24;

    /**
     * Set by showProgressDialog and cleared by hideProgressDialog, which onDestroy also calls.
     */
    private PFDialogProgress loadProgress;

    /**
     * Holds only the cards that are visible at the last layout pass; buildSubscriptionListUI
     * empties and refills it.
     */
    private RelativeLayout subscriptionsListUIContainer;

    /**
     * Replaced when the plan list preference changes and set to null in onDestroy, so nothing that
     * reads it may run after that.
     */
    private SubscribeHelper subscribeHelper;
    /**
     * Registered in onResume and unregistered in onPause, so preference changes made while paused
     * are not delivered; onResume rebuilds the cards to make up for that.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener accountTypeChangedListener;
    /**
     * Every card built by the last initializeSubscriptionUI call, in plan order, including cards
     * later set GONE; each card's tag is its SubscriptionEntryHolder. The same list object is
     * handed to every DropDownButtonListener.
     */
    private ArrayList<RelativeLayout> subscriptionsWidgetsList = new ArrayList<RelativeLayout>();
    /**
     * Root of the inflated layout returned from onCreateView.
     */
    private View mRootView;

    /**
     * Chosen from the current plan list; its provider name is passed to UpgradeClickListener when
     * a priced plan is clicked.
     */
    private BillingSystemDelegate billingDelegate;
    /**
     * Non-null only while a visit timer is pending; the timer task and removeVisitListener both
     * reset it.
     */
    private Timer upgradeVisitTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Delegate and helper are created here, before onCreateView, because
        // initializeSubscriptionUI reads subscribeHelper.getSubscriptionPlan().
        super.onCreate(savedInstanceState);

        final BriveLinCentral briveLinCentral = BriveLinCentral.getInstance();
        // The application context, not the activity, is what the billing delegate and
        // SubscribeHelper receive.
        final Context applicationContext = getActivity().getApplicationContext();

        billingDelegate = chooseBillingSystemDelegate(applicationContext, briveLinCentral);
        // Logs which of the three providers chooseBillingSystemDelegate picked.
        Log.i(TAG, "Chose " + billingDelegate.getProviderName() + " as the billing provider");

        subscribeHelper = new SubscribeHelper(applicationContext, this, billingDelegate);

        // Reacts to only two preference keys; every other change is ignored.
        accountTypeChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // A change to the stored user data re-reads the current plan through
                // onSubscriptionPlanChanged and refreshes the cards.
                if ("brivelin_data_v2".equals(key)) {
                    onSubscriptionPlanChanged();
                } else if (BriveLinCentral.keyWithUserNamespace("subscription_plans").equals(key)) {
                    initializeSubscriptionUI(LayoutInflater.from(getActivity()));
                    billingDelegate = chooseBillingSystemDelegate(applicationContext, briveLinCentral);
                    subscribeHelper = new SubscribeHelper(applicationContext, UpgradePlanFragment.this, billingDelegate);
                    subscribeHelper.startSetup();
                }

            }
        };
    }

    /**
     * Picks the provider from the union of providers named by all plans, with a fixed precedence:
     * "egg" beats "googleplay", which beats the fake system. Example: plans naming ["googleplay"]
     * and ["egg","googleplay"] give GlobeEggBillingProvider; plans naming neither, or an empty
     * plan list, give FakeBillingSystem.
     */
    private BillingSystemDelegate chooseBillingSystemDelegate(
            final Context applicationContext,
            final BriveLinCentral briveLinCentral) {
        boolean anyPlanHasGooglePlayProvider = false;
        boolean anyPlanHasGlobeEggProvider = false;
        final List<SubscriptionPlan> subscriptionPlans = briveLinCentral.getSubscriptionPlans();
        // The loop does not stop early, so both flags reflect every plan.
        for (SubscriptionPlan plan : subscriptionPlans) {
            if (plan.hasProvider("egg")) {
                anyPlanHasGlobeEggProvider = true;
            }

            if (plan.hasProvider("googleplay")) {
                anyPlanHasGooglePlayProvider = true;
            }
        }
        BillingSystemDelegate delegate;
        if (anyPlanHasGlobeEggProvider) {
            delegate = new GlobeEggBillingProvider(subscriptionPlans);
        } else if (anyPlanHasGooglePlayProvider) {
            // The public key is only read when the "googleplay" branch is taken.
            final String publicKey = BriveLinCentral.getBase64EncodedPublicKey();
            delegate = new GooglePlayBillingProvider(applicationContext, publicKey, subscriptionPlans);
        } else {
            delegate = new FakeBillingSystem(subscriptionPlans);
        }
        return delegate;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent; the container is looked up once and reused by every later
        // layout pass.
        mRootView = inflater.inflate(R.layout.fragment_upgrade_plan, null);
        subscriptionsListUIContainer = (RelativeLayout) mRootView.findViewById(R.id.upgrade_view_plans_list);

        // Builds and fills the cards immediately, using whatever plans and current plan are
        // already stored.
        initializeSubscriptionUI(inflater);
        return mRootView;
    }

    @Override
    public void prepareActionBar() {
        // Swaps in a custom centred action bar view and sets its title to the upgrade plan string.
        final SherlockFragmentActivity sherlockActivity = getSherlockActivity();
        final ActionBar supportActionBar = sherlockActivity.getSupportActionBar();
        supportActionBar.setCustomView(R.layout.actionbar_title_center);
        final PFTextView titleText = (PFTextView) supportActionBar.getCustomView().findViewById(R.id.action_title_text);
        titleText.setText(getString(R.string.upgrade_plan));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Setup runs on every start; its outcome arrives through the SubscribeFlowListener
        // callbacks because this fragment was passed to the helper as its listener.
        subscribeHelper.startSetup();
    }

    @Override
    public void onDestroy() {
        // An IllegalArgumentException from dispose is swallowed so the rest of the teardown still
        // runs.
        try {
            subscribeHelper.dispose();
        } catch (IllegalArgumentException ex) {
            // ignored
        }
        // From here on subscribeHelper is null; the card list is emptied and any shown progress
        // dialog is dismissed.
        subscribeHelper = null;
        accountTypeChangedListener = null;
        subscriptionsWidgetsList.clear();
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The visit timer restarts on every resume and onPause cancels it, so a visit is recorded
        // only if the screen stays resumed for the whole delay.
        setupVisitListener();

        // The coupon receiver lives only between onResume and onPause, which is also when
        // getActivity() is used inside it.
        getActivity().registerReceiver(
                this.discountBroadcastReceiver,
                new IntentFilter("com.brivelin.android.BROADCAST_COUPON_STATE_CHANGED"));

        // Listener registration comes before the rebuild so that changes landing during the
        // rebuild are still delivered.
        BriveLinCentral.getPreferences().registerOnSharedPreferenceChangeListener(accountTypeChangedListener);
        // Rebuilding here picks up plan or subscription changes that happened while the fragment
        // was paused.
        initializeSubscriptionUI(getActivity().getLayoutInflater());
    }

    @Override
    public void onPause() {
        // Cancels a pending visit record if the user leaves before the delay has passed.
        removeVisitListener();

        // Unregistering a receiver that was never registered throws; any exception is ignored so
        // the pause always completes.
        try {
            getActivity().unregisterReceiver(this.discountBroadcastReceiver);
        } catch (Exception ex) {
            // ignored
        }

        // The preference listener is removed for the same reason it was added in onResume; an
        // IllegalArgumentException is ignored.
        try {
            BriveLinCentral.getPreferences().unregisterOnSharedPreferenceChangeListener(accountTypeChangedListener);
        } catch (IllegalArgumentException ill) {
            // ignored
        }
        super.onPause();
    }

    /**
     * Schedules one task on a new Timer thread; the delay is 10 * 1500 = 15000 ms, so the visit
     * counts after fifteen seconds on screen.
     */
    private void setupVisitListener() {
        upgradeVisitTimer = new Timer();
        upgradeVisitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; clearing the field means a later removeVisitListener
                // does not cancel a timer whose task already ran.
                upgradeVisitTimer = null;

                // Shifts the previous visit time into the next-to-last slot before overwriting it.
                // Example: visits at times T1 then T2 leave last = T2 and next-to-last = T1; on
                // the very first visit next-to-last becomes the default 0.
                BriveLinCentral.putLong(
                        "next_to_last_update_visit_timestamp",
                        BriveLinCentral.getLong("last_update_visit_timestamp", 0)
                );
                BriveLinCentral.putLong("last_update_visit_timestamp", System.currentTimeMillis());

                // Notifies coupon logic that a qualifying visit just happened, using the
                // application instance because the task may outlive the fragment's activity.
                Utils.sendBroadcast(BriveLinApplication.getInstance(), "com.brivelin.android.BROADCAST_COUPON_EVENT_FIRED");
            }
        }, 10 * 1500);
    }

    private void removeVisitListener() {
        if (upgradeVisitTimer != null) {
            upgradeVisitTimer.cancel();
            upgradeVisitTimer = null;
        }
    }

    /**
     * Proxies custom activity result to subscribeHelper to instantly decide whether current activity result was caused by purchase flow or not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the first chance to claim the result; only unclaimed results are matched
        // against this fragment's own request codes.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + "). We probably come from the purchase flow");

        // Stays false when the helper throws IllegalStateException, so a disposed helper still
        // lets the switch below run.
        boolean handledBySubscribeHelper = false;
        try {
            handledBySubscribeHelper = subscribeHelper.handleActivityResult(requestCode, resultCode, data);
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Trying to handle activity result with disposed SubscribeHelper.", ise);
        }
        if (!handledBySubscribeHelper) {
            switch (requestCode) {
                // The tenure dialog result carries the plan, the tenure and the provider name as
                // extras; all are read only on RESULT_OK.
                case UPGRADE_PLAN_TENURE_DIALOG_RC:
                    if (resultCode == Activity.RESULT_OK) {
                        // launch purchase flow
                        final SubscriptionPlan subscriptionPlan = (SubscriptionPlan) data.getSerializableExtra("EXTRA_SUBSCRIPTION_PLAN");
                        BillingMode.BillingModeType tenure = (BillingMode.BillingModeType) data.getSerializableExtra("EXTRA_SUBSCRIPTION_TENURE");
                        final String providerType = data.getStringExtra("EXTRA_PROVIDER_NAME");
                        // A false return means the flow did not start; nothing but a log line
                        // reports it to the user.
                        if (!subscribeHelper.launchSubscribeFlow(getActivity(), tenure, subscriptionPlan, providerType)) {
                            Log.d(TAG, "Can't start the purchase flow");
                        }
                    }
                    break;

                // Confirmation from the unsubscribe dialog; a disposed helper throws
                // IllegalStateException, which is logged and otherwise ignored.
                case UPGRADE_PLAN_CONFIRM_UNSUBSCRIBE_DIALOG_RC:
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            subscribeHelper.unsubscribe();
                        } catch (IllegalStateException ise) {
                            Log.e(TAG, "Trying to unsubscribe with disposed SubscribeHelper object.", ise);
                        }
                    }
                    break;

                // Request codes this fragment does not own go to the base class.
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Initializes the upgrade plan UI dynamically based on parameters returned from backend.
     */
    private void initializeSubscriptionUI(LayoutInflater inflater) {
        // Cleared first so repeated calls from onCreateView, onResume and the plan list listener
        // do not duplicate cards; the old views leave the container only when
        // buildSubscriptionListUI runs.
        subscriptionsWidgetsList.clear();

        final BriveLinCentral briveLinCentral = BriveLinCentral.getInstance();
        // Needs a non-null subscribeHelper and a non-null current plan, because
        // testShowSubscriptionPlan calls equals on it.
        final SubscriptionPlan currentSubscriptionPlan = subscribeHelper.getSubscriptionPlan();
        final List<SubscriptionPlan> plans = briveLinCentral.getSubscriptionPlans();
        final List<SubscriptionStyle> subscriptionStyles = briveLinCentral.getSubscriptionStyles();
        // Iterators.cycle repeats the style list endlessly: with styles A and B, three premium
        // non-promo plans get A, B, A. An empty style list makes next() throw
        // NoSuchElementException as soon as such a plan is reached.
        final Iterator<SubscriptionStyle> styleIterator = Iterators.cycle(subscriptionStyles);
        final SubscriptionStyle freeSubscriptionPlansStyle = briveLinCentral.getFreeSubscriptionsStyle();

        // Cards get consecutive ids starting at PLAN_ID_PREFIX, counting only plans that pass the
        // filter; buildSubscriptionListUI uses these ids for its BELOW rules.
        int planId = PLAN_ID_PREFIX;
        for (SubscriptionPlan subPlan : plans) {

            if (!testShowSubscriptionPlan(subPlan, currentSubscriptionPlan)) {
                // Skip the plan, it simply not allowed to show it.
                continue;
            }

            final RelativeLayout uiPlanItem;
            final SubscriptionStyle subscriptionStyle;
            // Promo plans use their own layout and a fixed style, premium plans take the next
            // cycled style and free plans share one style; the cycle advances only for premium
            // non-promo plans.
            if (subPlan.isPromo()) {
                /** Dynamic promo plans are handled here. */
                uiPlanItem = (RelativeLayout) inflater.inflate(R.layout.fragment_upgrade_item_xmas, null);
                subscriptionStyle = getPromoSubscriptionStyle(subPlan);
            } else {
                uiPlanItem = (RelativeLayout) inflater.inflate(R.layout.fragment_upgrade_item, null);

                if (subPlan.isPremiumPlan()) {
                    subscriptionStyle = styleIterator.next();
                } else {
                    subscriptionStyle = freeSubscriptionPlansStyle;
                }
            }
            // Both item layouts must contain every view id createViewHolder looks up, since one
            // holder type serves both.
            uiPlanItem.setId(planId++);
            final SubscriptionEntryHolder holder = createViewHolder(subPlan, uiPlanItem, subscriptionStyle);
            // The holder is kept as the card's tag; updateCurrentPlanControls and
            // buildSubscriptionListUI read it back from there.
            uiPlanItem.setTag(holder);

            // One listener instance serves both the show and hide triggers, and receives the whole
            // card list along with this card's holder.
            final DropDownButtonListener dropDownButtonListener = new DropDownButtonListener(subscriptionsWidgetsList, holder);
            /** Allow clicks on the arrow trigger button... */
            holder.hideFeaturesTrigger.setOnClickListener(dropDownButtonListener);

            /** ...and on the label button, which have to hide the same list as the arrow hides. */
            holder.showFeaturesTrigger.setOnClickListener(dropDownButtonListener);
            // Colours come from the holder's style, so promo, premium and free cards can differ.
            holder.leftTile.setBackgroundColor(holder.subscriptionStyle.getBackgroundLeft());
            holder.rightTile.setBackgroundColor(holder.subscriptionStyle.getBackgroundRight());
            holder.planTitleText.setText(subPlan.getName());
            holder.upgradePlanButton.setBackgroundColor(holder.subscriptionStyle.getUpgradeButton());

            // Feature rows are appended to the new card's own list, so rebuilding never doubles
            // them.
            createFeatureList(inflater, subPlan, holder.featuresList);
            subscriptionsWidgetsList.add(uiPlanItem);
        }

        // Prices, buttons, badges and visibility are filled only here; the cards built above are
        // blank until this call.
        updateCurrentPlanControls();
    }

    private SubscriptionStyle getPromoSubscriptionStyle(SubscriptionPlan subPlan) {
        // The plan argument is not read; every promo plan gets the same three colours, red, white
        // and red.
        final Resources resources = getResources();
        final int redColor = resources.getColor(R.color.red);
        final int whiteColor = resources.getColor(R.color.white);
        return new SubscriptionStyle(redColor, whiteColor, redColor);
    }

    /**
     * Testing method, which tells whenever the subscription plan should be displayed in the subscriptions list or not
     */
    private boolean testShowSubscriptionPlan(SubscriptionPlan subPlan, SubscriptionPlan currentSubscriptionPlan) {

        // True only when the plan is marked as a developer plan and the backend configuration
        // enables debug subscriptions.
        final boolean devPlan;
        if (subPlan.isDeveloper() && BriveLinConfig.BACKEND.isDebugSubscriptions()) {
            devPlan = true;
        } else {
            devPlan = false;
        }

        // A plan is built if it is the user's current plan, is not premium, is visible, or is an
        // enabled developer plan. Example: a hidden premium plan the user already holds still gets
        // a card. A card built here can still be set GONE later, since updateCurrentPlanControls
        // decides visibility of non-current plans from isVisible alone.
        return currentSubscriptionPlan.equals(subPlan)
                || !subPlan.isPremiumPlan()
                || subPlan.isVisible()
                || devPlan;
    }

    private static final SubscriptionEntryHolder createViewHolder(SubscriptionPlan subPlan, RelativeLayout uiPlanItem, SubscriptionStyle subscriptionStyle) {
        // Each view is looked up once per card; lookups inside a tile are scoped to that tile, the
        // rest to the whole card.
        final View wrapper = uiPlanItem.findViewById(R.id.upgrade_plan_wrapper);
        final ViewGroup leftTile = ((ViewGroup) uiPlanItem.findViewById(R.id.upgrade_plan_left_tile));
        final ViewGroup rightTile = ((ViewGroup) uiPlanItem.findViewById(R.id.upgrade_view_right_tile));

        final Button upgradePlanButton = (Button) rightTile.findViewById(R.id.upgrade_plan_value_button);
        final ViewGroup currentPlanTrigger = (ViewGroup) rightTile.findViewById(R.id.upgrade_plan_current_plan);
        final View showFeaturesTrigger = rightTile.findViewById(R.id.upgrade_plan_showmore);
        final ViewGroup featuresList = ((ViewGroup) rightTile.findViewById(R.id.upgrade_view_features_list));

        final PFTextView planTitleText = (PFTextView) leftTile.findViewById(R.id.upgrade_plan_title);
        final View hideFeaturesTrigger = leftTile.findViewById(R.id.upgrade_plan_hidemore);

        final View bestValueBadge = uiPlanItem.findViewById(R.id.upgrade_plan_best_value_badge);
        final View overlayScreen = uiPlanItem.findViewById(R.id.upgrade_plan_screen_overlay);

        final View freeUpgradeStorageWrapper = uiPlanItem.findViewById(R.id.upgrade_plan_free_notice_wrapper);
        final PFTextView freeUpgradeStorageMaxFileCount = (PFTextView) uiPlanItem.findViewById(R.id.upgrade_plan_free_upto);
        final PFTextView monthPriceField = (PFTextView) uiPlanItem.findViewById(R.id.upgrade_plan_price);
        final PFTextView yearPriceField = (PFTextView) uiPlanItem.findViewById(R.id.upgrade_plan_year_price);
        final ViewGroup yearPriceWrapper = (ViewGroup) uiPlanItem.findViewById(R.id.upgrade_view_year_price_wrapper);
        // The free-storage wrapper and its label are stored in the holder as freePromotion and
        // freePromo.
        return new SubscriptionEntryHolder(leftTile, rightTile, freeUpgradeStorageWrapper, freeUpgradeStorageMaxFileCount,
                monthPriceField, yearPriceField, yearPriceWrapper, planTitleText, overlayScreen, featuresList, showFeaturesTrigger, hideFeaturesTrigger,
                currentPlanTrigger, upgradePlanButton, bestValueBadge, wrapper, subscriptionStyle, subPlan
        );
    }

    /**
     * Detect current user's subscription plan, then marks it as the current one and refreshes all UI controls.
     */
    private void updateCurrentPlanControls() {
        // Resolves the current plan and its billing provider once, then for each card fills the
        // free or premium details, storage text and upgrade button, and switches between the
        // upgrade button and the current plan badge; it finishes by relaying out the visible
        // cards.
        SubscriptionPlan currentSubscriptionPlan;
        String currentBillingProvider;
        // When the helper is disposed, or throws despite reporting otherwise, the stored plan from
        // BriveLinCentral is used and the provider is assumed to be "googleplay".
        if (subscribeHelper.isDisposed()) {
            currentSubscriptionPlan = BriveLinCentral.getInstance().getCurrentSubscriptionPlan();
            currentBillingProvider = "googleplay";
            Log.e(TAG, "Can't invalidate UpgradePlanFragment UI properly due SubscriptionHelper object has been disposed");
        } else {
            try {
                currentSubscriptionPlan = subscribeHelper.getSubscriptionPlan();
                currentBillingProvider = subscribeHelper.getCurrentSubscriptionBillingProvider();
            } catch (IllegalStateException ise) {
                currentSubscriptionPlan = BriveLinCentral.getInstance().getCurrentSubscriptionPlan();
                currentBillingProvider = "googleplay";
                Log.e(TAG, "SubscribeHelper reported non-disposed state, but something weird occurred", ise);
            }
        }

        // Cards are visited in the order they were built, which is also the order they will be
        // stacked.
        for (RelativeLayout layout : subscriptionsWidgetsList) {
            final SubscriptionEntryHolder holder = (SubscriptionEntryHolder) layout.getTag();
            final SubscriptionPlan subscriptionPlan = holder.subscriptionPlan;
            final ViewGroup currentPlanBadge = holder.currentPlanTrigger;
            final Button planButton = holder.upgradePlanButton;

            // Free plans always stay in the list; premium plans may be dropped when
            // preparePremiumPlan finds nothing to show.
            if (!subscriptionPlan.isPremiumPlan()) {
                prepareFreePlan(holder, subscriptionPlan);
            } else {
                // A premium card without prices that is not the current plan is hidden and skips
                // the rest of this loop, so its button and badge keep their previous state.
                if (!preparePremiumPlan(holder, subscriptionPlan)) {
                    // no prices - no display
                    layout.setVisibility(View.GONE);
                    continue;
                }
            }

            // The promo step only reports the promo id; it does not change the card's views.
            if (subscriptionPlan.isPromo()) {
                preparePromoBadge(layout, subscriptionPlan);
            }

            // Storage and remaining-time text are filled for every card that survives the price
            // check.
            prepareStorageInfo(layout, subscriptionPlan);
            updateUpgradeButton(planButton, subscriptionPlan, holder.subscriptionStyle);
            // The current plan's card always shows its badge instead of the upgrade button and is
            // forced visible, even when the plan itself is marked not visible.
            if (currentSubscriptionPlan.equals(subscriptionPlan)) {
                preapreCurrentPlanTrigger(subscriptionPlan, currentPlanBadge, currentBillingProvider);
                // Runs after preapreCurrentPlanTrigger, so the partner-specific expiration text
                // written there replaces the subtitle chosen before.
                configureCurrentPlanForGlobe(currentSubscriptionPlan, currentPlanBadge);

                planButton.setVisibility(View.GONE);
                currentPlanBadge.setVisibility(View.VISIBLE);
                layout.setVisibility(View.VISIBLE);
            } else {
                planButton.setVisibility(View.VISIBLE);
                currentPlanBadge.setVisibility(View.GONE);
                // Any other card follows the plan's own visibility flag.
                layout.setVisibility(subscriptionPlan.isVisible() ? View.VISIBLE : View.GONE);
            }
        }

        // Layout is rebuilt on each refresh, since visibility may have changed for any card.
        buildSubscriptionListUI();
    }

    private void preparePromoBadge(RelativeLayout layout, SubscriptionPlan subscriptionPlan) {
        // Logs the promo id always, and shows it as a short toast as well when the backend
        // configuration turns on verbose logging; the layout argument is unused.
        final String promoLogString = "Found promo: " + subscriptionPlan.getPromoId();

        Log.d(TAG, promoLogString);

        if (BriveLinConfig.BACKEND.isVerboseLogging()) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    promoLogString,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    private void buildSubscriptionListUI() {
        RelativeLayout previousItemPlan = null;
        // Emptying the container first keeps it in step with the card list; cards set GONE are
        // simply not added back.
        subscriptionsListUIContainer.removeAllViews();
        final Resources resources = getResources();
        // Each visible card is placed below the previous visible one by id, forming a vertical
        // chain inside the RelativeLayout.
        for (RelativeLayout itemPlanEntry : subscriptionsWidgetsList) {
            final SubscriptionEntryHolder holder = (SubscriptionEntryHolder) itemPlanEntry.getTag();
            if (itemPlanEntry.getVisibility() == View.VISIBLE) {
                subscriptionsListUIContainer.addView(itemPlanEntry);
                final View bestValueBadge = holder.bestValueBadge;
                final View wrapper = holder.entryContentWrapper;

                RelativeLayout.LayoutParams originalLayoutParams = (RelativeLayout.LayoutParams) itemPlanEntry.getLayoutParams();
                RelativeLayout.LayoutParams wrapperLayoutParams = (RelativeLayout.LayoutParams) wrapper.getLayoutParams();

                // Falls back to full-width, wrap-content params when the card carries none.
                if (originalLayoutParams == null) {
                    originalLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                }

                // Later cards are pulled up by a negative top margin equal to the offset, and
                // their inner wrapper is pushed down by the same amount. Example: an offset of 20
                // px starts the card 20 px into the previous card, while its content still begins
                // where the previous card ended, leaving a 20 px band at its top.
                if (previousItemPlan != null) {
                    final int topOffset = getEntryTopOffset(holder.subscriptionPlan, resources);
                    originalLayoutParams.addRule(RelativeLayout.BELOW, previousItemPlan.getId());
                    originalLayoutParams.setMargins(0, -topOffset, 0, 0);
                    wrapperLayoutParams.setMargins(
                            wrapperLayoutParams.leftMargin,
                            topOffset,
                            wrapperLayoutParams.rightMargin,
                            wrapperLayoutParams.bottomMargin
                    );
                    preparePromoBadges(holder, bestValueBadge);
                } else {
                    // The first visible card gets no BELOW rule and zero top margins on both
                    // itself and its wrapper.
                    originalLayoutParams.setMargins(0, 0, 0, 0);
                    wrapperLayoutParams.setMargins(
                            wrapperLayoutParams.leftMargin,
                            0,
                            wrapperLayoutParams.rightMargin,
                            wrapperLayoutParams.bottomMargin
                    );
                    preparePromoBadges(holder, bestValueBadge);
                }

                // Params are written back so the margin and rule changes take effect.
                wrapper.setLayoutParams(wrapperLayoutParams);
                itemPlanEntry.setLayoutParams(originalLayoutParams);
                // Only visible cards become the anchor for the next one.
                previousItemPlan = itemPlanEntry;
            }
        }
    }

    /**
     * The best-value badge shows only for a best-value plan that is not a promo; a plan that is
     * both ends up with the badge hidden.
     */
    private void preparePromoBadges(SubscriptionEntryHolder holder, View bestValueBadge) {
        if (holder.subscriptionPlan.isBestValue()) {
            bestValueBadge.setVisibility(View.VISIBLE);
        } else {
            bestValueBadge.setVisibility(View.GONE);
        }

        if (holder.subscriptionPlan.isPromo()) {
            bestValueBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Promo takes precedence over best value; neither gives 0, so that card does not overlap the
     * one above.
     */
    private int getEntryTopOffset(SubscriptionPlan subscriptionPlan, Resources resources) {
        int topOffset = 0;
        if (subscriptionPlan.isPromo()) {
            topOffset = (int) resources.getDimension(R.dimen.upgrade_view_list_entry_xmas_promo_top_offset);
        } else if (subscriptionPlan.isBestValue()) {
            topOffset = (int) resources.getDimension(R.dimen.upgrade_view_list_entry_top_offset);
        }
        return topOffset;
    }

    private void prepareFreePlan(final SubscriptionEntryHolder itemPlanHolder, final SubscriptionPlan subPlan) {
        final BriveLinCentral briveLinCentral = BriveLinCentral.getInstance();
        // The item limit shown on the free card comes from the plan whose id is "free", not
        // necessarily from the plan passed in.
        final List<SubscriptionPlan> plans = briveLinCentral.getSubscriptionPlans();

        itemPlanHolder.upgradePlanButton.setClickable(false);
        // Integer.MIN_VALUE marks "no free plan found"; in that case the limit defaults to 1000.
        int freeItemsLimit = Integer.MIN_VALUE;
        for (SubscriptionPlan lookPlan : plans) {
            if (lookPlan != null && lookPlan.getId().equals("free")) {
                freeItemsLimit = lookPlan.getItemLimit();
                break;
            }
        }
        if (freeItemsLimit == Integer.MIN_VALUE) {
            freeItemsLimit = 1000;
        }
        // Free cards show a fixed "no charge" label; the empty year price hides the year wrapper.
        preparePricesUI("no charge", "", itemPlanHolder);

        itemPlanHolder.freePromo.setText(getString(R.string.upgrade_plan_free_storage_upto, freeItemsLimit));

        // The free-storage notice is shown only for unlimited plans.
        if (!subPlan.isUnlimited()) {
            itemPlanHolder.freePromotion.setVisibility(View.GONE);
        } else {
            itemPlanHolder.freePromotion.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set prices for the premium plan.
     *
     * @return true if the plan should be visible
     */
    private boolean preparePremiumPlan(final SubscriptionEntryHolder itemPlanHolder, final SubscriptionPlan subPlan) {
        // Prices start as empty strings and may also end up null, since a tenure missing from the
        // map returns null; TextUtils.isEmpty treats both alike.
        String weekPrice = "";
        String monthPrice = "";
        String yearPrice = "";
        final BriveLinCentral central = BriveLinCentral.getInstance();
        SubscriptionPlan subscriptionPlan;
        // Prices come from the helper only while it is not disposed; otherwise the plan is treated
        // as unpriced and compared against the stored current plan.
        if (!subscribeHelper.isDisposed()) {
            try {
                final Map<String, Map<BillingMode.BillingModeType, String>> prices = subscribeHelper.getActualSubscriptionPrices();
                // The price map is keyed by plan id and then by tenure; a plan with no entry keeps
                // all three prices empty.
                final Map<BillingMode.BillingModeType, String> tenuresPrice = prices.get(subPlan.getId());
                if (tenuresPrice != null) {
                    weekPrice = tenuresPrice.get(BillingMode.BillingModeType.WEEK);
                    monthPrice = tenuresPrice.get(BillingMode.BillingModeType.MONTH);
                    yearPrice = tenuresPrice.get(BillingMode.BillingModeType.YEAR);
                }
            } catch (IllegalStateException ise) {
                Log.e(TAG, "SubscriptionHelper reported non-disposed state but something wired occurred", ise);
            }
            // The plan used for the visibility decision below comes from the helper, falling back
            // to the stored plan if the helper throws.
            try {
                subscriptionPlan = subscribeHelper.getSubscriptionPlan();
            } catch (IllegalStateException ise) {
                subscriptionPlan = central.getCurrentSubscriptionPlan();
                Log.e(TAG, "SubscriptionHelper reported non-disposed state but something wired occurred", ise);
            }

        } else {
            Log.e(TAG, "Can't update UpgradePlanFragment UI properly due SubscriptionHelper object has been disposed");
            subscriptionPlan = central.getCurrentSubscriptionPlan();
        }

        String leftHandSidePriceFormatted;
        // The left-hand price prefers week, then month, then year. Example: week empty, month
        // "4.99", year "49.99" shows the month pattern with 4.99 on the left and 49.99 again in
        // the year field.
        if (!TextUtils.isEmpty(weekPrice)) {
            leftHandSidePriceFormatted = getString(R.string.upgrade_plan_tenure_dialog_week_pattern, weekPrice);
        } else if (!TextUtils.isEmpty(monthPrice)) {
            leftHandSidePriceFormatted = getString(R.string.upgrade_plan_tenure_dialog_month_pattern, monthPrice);
        } else {
            // Even with every price empty the year pattern is used, so the left field still
            // receives a non-empty string and stays visible.
            leftHandSidePriceFormatted = getString(R.string.upgrade_plan_tenure_dialog_year_pattern, yearPrice);
        }


        preparePricesUI(leftHandSidePriceFormatted, yearPrice, itemPlanHolder);
        // Only month and year prices count here, so a plan priced by week alone is treated as
        // unpriced unless it is the user's plan.
        final boolean hasPrice = !(TextUtils.isEmpty(monthPrice) && TextUtils.isEmpty(yearPrice));
        return hasPrice || subPlan.equals(subscriptionPlan);
    }

    /**
     * Update the {@link SubscriptionPlan}'s upgrade button status such as action handler, text and clickable state.
     */
    private void updateUpgradeButton(Button planButton, SubscriptionPlan subscriptionPlan, SubscriptionStyle subscriptionStyle) {
        // The plan id drives both the trial check and the partner listeners below.
        final String planId = subscriptionPlan.getId();

        SubscriptionPlan currentSubscriptionPlan;

        final BriveLinCentral central = BriveLinCentral.getInstance();
        // Stays null when the helper is disposed or throws; the upgrade click then falls back to
        // the payments-unavailable toast.
        Map<BillingMode.BillingModeType, String> tenuresPrices = null;
        if (!subscribeHelper.isDisposed()) {
            try {
                currentSubscriptionPlan = subscribeHelper.getSubscriptionPlan();
                tenuresPrices = subscribeHelper.getActualSubscriptionPrices().get(subscriptionPlan.getId());
            } catch (IllegalStateException ise) {
                currentSubscriptionPlan = central.getCurrentSubscriptionPlan();
                Log.e(TAG, "SubscriptionHelper object reported non-disposed, but something wired was happend", ise);
            }
        } else {
            currentSubscriptionPlan = central.getCurrentSubscriptionPlan();
            Log.e(TAG, "Can't update UpgradePlanFragment UI properly due SubscriptionHelper object has been disposed");
        }
        // The current plan must be non-null here, since its id is read without a check.
        final String userPlanId = currentSubscriptionPlan.getId();

        // On the partner build every card gets the upgrade caption; a user whose plan id is not
        // "trial" gets the trial listener, and a user on "trial" gets the after-trial listener.
        if (Partnerships.belongsToPartner(Partnerships.Partner.AIRTEL)) {
            planButton.setText(R.string.upgrade_plan_upgrade_button_caption);
            if (!userPlanId.equals("trial")) {
                final String planName = subscriptionPlan.getName();
                planButton.setOnClickListener(new AirtelTrialClickListener(this, planId, planName));
            } else {
                planButton.setOnClickListener(new AirtelAfterTrialClickListener(this, planId));
            }
        } else if (trialInsteadOfPro(planId)) {
            planButton.setText(R.string.upgrade_plan_try_for_free_button_caption);
            planButton.setOnClickListener(new TrialClickListener(this));
        } else {
            // Read directly from the helper, outside the try block above.
            final boolean actionAllowed = subscribeHelper.isActionAllowed();
            // Purchase starts only when actions are allowed and this plan has a price map;
            // otherwise a click shows the payments-unavailable toast.
            if (actionAllowed && tenuresPrices != null) {
                planButton.setOnClickListener(new UpgradeClickListener(this, subscribeHelper, UPGRADE_PLAN_TENURE_DIALOG_RC, currentSubscriptionPlan, subscriptionPlan, subscriptionStyle, tenuresPrices, billingDelegate.getProviderName()));
            } else {
                planButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(getActivity(), R.string.payments_unavailable, DEFAULT_TOAST_DURATION).show();
                    }
                });
            }
            planButton.setText(R.string.upgrade_plan_upgrade_button_caption);
            // When actions are not allowed the button is made unclickable, so the toast listener
            // cannot fire either.
            planButton.setClickable(actionAllowed);
        }
    }

    private boolean trialInsteadOfPro(String planId) {
        // Uses the helper's plan directly, so it needs a live, non-null subscribeHelper.
        final SubscriptionPlan currentSubscriptionPlan = subscribeHelper.getSubscriptionPlan();
        boolean isFreeUser = currentSubscriptionPlan.getId().equals("free");
        return isFreeUser && planId.equals("pro1");
    }

    /**
     * Updates user's remaining storage, remaining subscription time, and other storage related info.
     */
    private void prepareStorageInfo(RelativeLayout itemPlan, SubscriptionPlan subPlan) {
        // The remaining time comes from the user's own subscription, so every card shows the same
        // figure regardless of its plan.
        final Subscription userSubscription = BriveLinCentral.getData().user.subscription;

        final long subscriptionValidUntil = userSubscription.getValidUntil();
        final long remainSubscriptionTime = subscriptionValidUntil - Calendar.getInstance().getTimeInMillis();
        final PFTextView storageCapacity = (PFTextView) itemPlan.findViewById(R.id.upgrade_plan_storage_capacity);
        final String storageStat;
        if (subPlan.isUnlimited()) {
            storageStat = getString(R.string.upgrade_plan_storage_unlimited);
        } else {
            // Premium here means any plan whose id is not "free"; only those use the
            // partner-specific format on the partner build.
            final boolean isPremiumPlan = !subPlan.getId().equals("free");
            // Format the item limit with grouping separators, e.g. 10,000
            int itemLimit = subPlan.getItemLimit();
            final String itemLimitFormatted = new DecimalFormat("#,###").format(itemLimit);
            if (Partnerships.belongsToPartner(Partnerships.Partner.AIRTEL) && isPremiumPlan) {
                storageStat = getString(R.string.upgrade_plan_storage_indian_format, itemLimitFormatted);
            } else {
                storageStat = getString(R.string.upgrade_plan_storage_format, itemLimitFormatted);
            }
        }
        storageCapacity.setText(storageStat);
        final PFTextView remainDays = (PFTextView) itemPlan.findViewById(R.id.upgrade_plan_free_remain);
        if (remainSubscriptionTime > 0) {
            // Remaining milliseconds are divided by MILLIS_IN_DAY (86,400,000) with integer
            // division, so partial days are dropped. Example: 36 hours left is 129,600,000 ms and
            // shows as 1 day.
            remainDays.setText(getString(R.string.upgrade_plan_remain_time_pattern, (remainSubscriptionTime / MILLIS_IN_DAY)));
        } else {
            // Zero or negative remaining time shows the expired text.
            remainDays.setText(getString(R.string.upgrade_plan_remain_time_expired));
        }
    }

    private void preparePricesUI(final String monthPrice, final String yearPrice, final SubscriptionEntryHolder itemPlanHolder) {
        // An empty left price makes its field INVISIBLE, keeping its space, while an empty year
        // price makes its wrapper GONE and frees the space.
        final boolean showMonthPrice = !TextUtils.isEmpty(monthPrice);
        final int monthVisibility = showMonthPrice ? View.VISIBLE : View.INVISIBLE;
        itemPlanHolder.monthPriceField.setVisibility(monthVisibility);
        if (showMonthPrice) {
            itemPlanHolder.monthPriceField.setText(monthPrice);
        }

        final boolean showYearPrice = !TextUtils.isEmpty(yearPrice);
        final int yearVisibility = showYearPrice ? View.VISIBLE : View.GONE;
        itemPlanHolder.yearPriceWrapper.setVisibility(yearVisibility);
        if (showYearPrice) {
            // The year price is wrapped in its own pattern before display.
            itemPlanHolder.yearPriceField.setText(getString(R.string.upgrade_plan_year_pattern, yearPrice));
        }
    }

    /**
     * Pre-Configures "current plan" badge.
     */
    private void preapreCurrentPlanTrigger(final SubscriptionPlan subPlan, final ViewGroup currentPlanTrigger, final String currentBillingProvider) {
        final BriveLinCentral central = BriveLinCentral.getInstance();
        // Compares with the stored plan rather than the helper's plan; only a match reads the
        // subscription for its soft-cancel flag and expiration text.
        final boolean isCommittedCurrentPlan = central.getCurrentSubscriptionPlan().equals(subPlan);
        String currentPlanTriggerSubtitle = null;
        String currentPlanTriggerTitle;
        View.OnClickListener currentPlanOnClickListener = null;
        boolean isSoftCanceled = false;
        if (isCommittedCurrentPlan) {
            final Subscription userSubscription = central.getCurrentSubscription();
            if (userSubscription != null) {
                isSoftCanceled = userSubscription.isSoftCanceled();
                currentPlanTriggerSubtitle = calculateExpirationDateText(subPlan, userSubscription);
            }
        }
        // An active premium plan shows an unsubscribe caption and drops the expiration subtitle; a
        // free plan or a soft-canceled subscription keeps the current-plan caption, its subtitle
        // and no click action.
        if (subPlan.isPremiumPlan() && !isSoftCanceled) {
            currentPlanTriggerTitle = getString(R.string.upgrade_plan_unsubscribe);
            currentPlanTriggerSubtitle = null;
            // Subscriptions billed by the "stripe" provider only get an informational dialog;
            // every other provider gets the confirm-unsubscribe flow with its request code.
            if (currentBillingProvider.equals("stripe")) {
                currentPlanOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final String message = getString(R.string.upgrade_plan_unsubscribe_stripe);
                        UiUtils.presentDialog(getActivity(), null, message, R.string.ui_continue_button);
                    }
                };
            } else {
                currentPlanOnClickListener = new UnsubscribeClickListener(this, subPlan, UPGRADE_PLAN_CONFIRM_UNSUBSCRIBE_DIALOG_RC);
            }
        } else {
            currentPlanTriggerTitle = getString(R.string.upgrade_plan_current_plan);
        }
        prepareCurrentPlanTrigger(currentPlanTrigger, currentPlanTriggerTitle, currentPlanTriggerSubtitle, currentPlanOnClickListener);
    }

    private String calculateExpirationDateText(SubscriptionPlan subPlan, Subscription userSubscription) {
        String currentPlanTriggerSubtitle = null;
        final long subscriptionValidUntil = userSubscription.getValidUntil();
        // Compares the expiry with now; the displayed date uses the default time zone of a fresh
        // GregorianCalendar.
        final long remainSubscriptionTime = subscriptionValidUntil - Calendar.getInstance().getTimeInMillis();
        final GregorianCalendar gcalendar = new GregorianCalendar();
        gcalendar.setTimeInMillis(subscriptionValidUntil);
        if (remainSubscriptionTime > 0) {
            // Calendar.MONTH is zero-based, hence the + 1. Example: an expiry on 5 January yields
            // month 1 and day 5.
            currentPlanTriggerSubtitle = getString(R.string.upgrade_plan_expire_pattern, gcalendar.get(Calendar.MONTH) + 1, gcalendar.get(Calendar.DAY_OF_MONTH));
        } else if (subPlan.isPremiumPlan()) {
            currentPlanTriggerSubtitle = getString(R.string.upgrade_plan_remain_time_expired);
        }
        return currentPlanTriggerSubtitle;
    }

    private void prepareCurrentPlanTrigger(
            final ViewGroup currentPlanTrigger,
            final String currentPlanTriggerTitle,
            final String currentPlanTriggerSubtitle,
            final View.OnClickListener currentPlanOnClickListener
    ) {
        final PFTextView currentPlanCaption = (PFTextView) currentPlanTrigger.findViewById(R.id.upgrade_plan_current_plan_caption);
        currentPlanCaption.setText(currentPlanTriggerTitle);

        // Without a listener the badge is inert; with one it becomes clickable only while the
        // helper allows actions.
        if (currentPlanOnClickListener == null) {
            currentPlanTrigger.setClickable(false);
        } else {
            currentPlanTrigger.setOnClickListener(currentPlanOnClickListener);
            currentPlanTrigger.setClickable(subscribeHelper.isActionAllowed());
        }
        final PFTextView currentPlanExpirationDate = (PFTextView) currentPlanTrigger.findViewById(R.id.upgrade_plan_expiration_date);
        // A null or empty subtitle hides the expiration line entirely.
        if (!TextUtils.isEmpty(currentPlanTriggerSubtitle)) {
            currentPlanExpirationDate.setText(currentPlanTriggerSubtitle);
            currentPlanExpirationDate.setVisibility(View.VISIBLE);
        } else {
            currentPlanExpirationDate.setVisibility(View.GONE);
        }
    }

    private void configureCurrentPlanForGlobe(SubscriptionPlan currentSubscriptionPlan, ViewGroup currentPlanBadge) {
        // The purchase state line is shown only on the partner build, with a stored subscription
        // that has billing data, and only when the state is not "charged".
        final PFTextView purchaseStateTextView = (PFTextView) currentPlanBadge.findViewById(R.id.upgrade_plan_purchase_state);
        try {
            final BriveLinCentral central = BriveLinCentral.getInstance();
            final Subscription currentSubscription = central.getCurrentSubscription();
            if (Partnerships.belongsToPartner(Partnerships.Partner.GLOBE) && currentSubscription != null && currentSubscription.getBillingData() != null) {
                final Subscription.BillingData billingData = currentSubscription.getBillingData();
                final String purchaseState = billingData.getPurchaseState();
                if (!"charged".equals(purchaseState)) {
                    purchaseStateTextView.setText(purchaseState);
                    purchaseStateTextView.setVisibility(View.VISIBLE);
                } else {
                    purchaseStateTextView.setVisibility(View.GONE);
                }
                // On that build the expiration line is rewritten and forced visible, whatever
                // title preapreCurrentPlanTrigger chose.
                final PFTextView currentPlanExpirationDate = (PFTextView) currentPlanBadge.findViewById(R.id.upgrade_plan_expiration_date);
                currentPlanExpirationDate.setText(calculateExpirationDateText(currentSubscriptionPlan, currentSubscription));
                currentPlanExpirationDate.setVisibility(View.VISIBLE);
            } else {
                purchaseStateTextView.setVisibility(View.GONE);
            }
        } catch (NullPointerException ex) {
            purchaseStateTextView.setVisibility(View.GONE);
            Log.e(TAG, "Looks like the purchase state is not available. Well this was a bit risky anyway", ex);
        }
    }

    private void createFeatureList(final LayoutInflater inflater, final SubscriptionPlan subPlan, final ViewGroup featureListContainer) {
        final BriveLinCentral central = BriveLinCentral.getInstance();

        // Feature strings are provided per plan by BriveLinCentral; each becomes one inflated text
        // row.
        final String[] subscriptionFeatures = central.getSubscriptionFeatures(subPlan);

        // Rows alternate colours starting with the non-stripe colour: the first row uses the even
        // colour, the second the odd one, and so on.
        boolean strip = false;
        final int backgroundStripeColor = getResources().getColor(R.color.upgrade_entry_feature_entry_odd);
        final int backgroundNoStripeColor = getResources().getColor(R.color.upgrade_entry_feature_entry_even);

        for (final String feature : subscriptionFeatures) {
            final PFTextView listEntry = (PFTextView) inflater.inflate(R.layout.upgrade_plan_feature_list_entry, null);
            if (strip) {
                listEntry.setBackgroundColor(backgroundStripeColor);
            } else {
                listEntry.setBackgroundColor(backgroundNoStripeColor);
            }
            listEntry.setText(feature);
            featureListContainer.addView(listEntry);
            if (strip) {
                strip = false;
            } else {
                strip = true;
            }
        }
    }

    @Override
    public void onStartSubscriptionFlow(final boolean isSuccess) {
        // A failed start shows a generic error dialog and does not refresh the cards; a successful
        // start refreshes them.
        if (!isSuccess) {
            UiUtils.presentDialog(
                    getSherlockActivity(),
                    R.string.ui_dialog_error,
                    R.string.upgrade_plan_dialog_unexpected_error,
                    R.string.ui_continue_button
            );
        } else {
            updateCurrentPlanControls();
        }
    }


    @Override
    public void onFinishSubscriptionFlow(final boolean isSuccess, final Throwable error) {
        // A missing verified number gets its own message; every other failure, including a null
        // error, shows the generic purchase failure dialog.
        if (!isSuccess) {
            if (error instanceof BackendResponseHandler.UserHasNoVerifiedNumberException) {
                UiUtils.presentDialog(
                        getActivity(),
                        R.string.ui_dialog_error,
                        R.string.upgrade_dialog_globe_number_not_verified,
                        R.string.ui_ok_button
                );
            } else {
                UiUtils.presentDialog(
                        getActivity(),
                        R.string.ui_dialog_error,
                        R.string.upgrade_dialog_google_play_failed,
                        R.string.ui_ok_button
                );
            }
        } else {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    "Subscription has been successfully changed.",
                    DEFAULT_TOAST_DURATION
            ).show();
        }
        // The cards are refreshed whatever the outcome, so the current plan badge follows any
        // change.
        updateCurrentPlanControls();
    }

    @Override
    public void onFinishSubscriptionFlowSetup(final boolean isSuccess, final String providerName) {
        // The failure message names the provider in upper case, so providerName must be non-null
        // on this path.
        if (!isSuccess) {
            final String titleFormat = getString(R.string.ui_dialog_error);
            final String messageFormat = getString(R.string.payments_initializing_failed, providerName.toUpperCase());
            UiUtils.presentDialog(
                    getActivity(),
                    titleFormat,
                    messageFormat,
                    R.string.ui_ok_button
            );
        } else if (!subscribeHelper.isSubscriptionsSupported()) {
            UiUtils.presentDialog(
                    getActivity(),
                    R.string.ui_dialog_error,
                    R.string.payment_system_does_not_support_subscriptions,
                    R.string.ui_ok_button
            );
        }
        updateCurrentPlanControls();
    }

    @Override
    public void onSubscriptionPlanChanged() {
        // Invalidation fails on a disposed helper, but the refresh below still runs and falls back
        // to the stored plan.
        try {
            subscribeHelper.invalidateCurrentSubscriptionPlan();
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Trying to invalidate current subscription state while SubscripbeHelper has been disposed.", ise);
        }

        updateCurrentPlanControls();
    }

    @Override
    public void onUpdatedInventoryList(boolean isSuccess) {
        // The success flag is ignored; the cards are refreshed either way.
        updateCurrentPlanControls();
    }

    @Override
    public void onAdviseUserToCheckBillingAccount(String providerName) {
        // Shows a fixed billing alert; the provider name is not used.
        UiUtils.presentDialog(
                getActivity(),
                R.string.error_alert_title,
                R.string.error_alert_billing,
                R.string.error_alert_cancel
        );
    }

    /**
     * The dialog shown here is kept in loadProgress so hideProgressDialog or onDestroy can dismiss
     * it.
     */
    public void showProgressDialog() {
        // show progress popup
        loadProgress = PFDialogProgress.show(
                getActivity(),
                null,
                getString(R.string.payments_initializing),
                true,
                false
        );
    }

    public void hideProgressDialog() {
        // Safe to call repeatedly; after the first dismissal the field is null and later calls do
        // nothing.
        if (loadProgress != null) {
            loadProgress.dismiss();
            loadProgress = null;
        }
    }

    /**
     * Caches one card's views together with its plan and style; the private constructor limits
     * creation to createViewHolder, while the public fields are what code outside this class can
     * read.
     */
    public static class SubscriptionEntryHolder {
        private final ViewGroup leftTile;
        private final ViewGroup rightTile;

        private final View freePromotion;
        private final PFTextView freePromo;
        private final PFTextView monthPriceField;
        private final PFTextView yearPriceField;
        private final ViewGroup yearPriceWrapper;
        private final PFTextView planTitleText;
        /**
         * Public so code holding the holder, such as DropDownButtonListener, can reach the
         * overlay, feature list and both triggers.
         */
        public final View overlayScreen;
        public final ViewGroup featuresList;
        public final View showFeaturesTrigger;
        public final View hideFeaturesTrigger;
        private final ViewGroup currentPlanTrigger;
        private final Button upgradePlanButton;

        private final View bestValueBadge;
        private final View entryContentWrapper;
        private final SubscriptionStyle subscriptionStyle;

        /**
         * The plan this card was built for; updateCurrentPlanControls and buildSubscriptionListUI
         * read it through the card's tag.
         */
        public final SubscriptionPlan subscriptionPlan;

        @Override
        public String toString() {
            return "Holder for the plan " + subscriptionPlan;
        }

        private SubscriptionEntryHolder(
                ViewGroup leftTile,
                ViewGroup rightTile,
                View freePromotion,
                PFTextView freePromo,
                PFTextView monthPriceField,
                PFTextView yearPriceField,
                ViewGroup yearPriceWrapper,
                PFTextView planTitleText, View overlayScreen,
                ViewGroup featuresList,
                View showFeaturesTrigger,
                View hideFeaturesTrigger,
                ViewGroup currentPlanTrigger,
                Button upgradePlanButton,
                View bestValueBadge,
                View entryContentWrapper,
                SubscriptionStyle subscriptionStyle,
                SubscriptionPlan subscriptionPlan
        ) {
            this.leftTile = leftTile;
            this.rightTile = rightTile;
            // The free-storage wrapper and its label arrive here under the names freePromotion and
            // freePromo.
            this.freePromotion = freePromotion;
            this.freePromo = freePromo;
            this.monthPriceField = monthPriceField;
            this.yearPriceField = yearPriceField;
            this.yearPriceWrapper = yearPriceWrapper;
            this.planTitleText = planTitleText;
            this.overlayScreen = overlayScreen;
            this.featuresList = featuresList;
            this.showFeaturesTrigger = showFeaturesTrigger;
            this.hideFeaturesTrigger = hideFeaturesTrigger;
            this.currentPlanTrigger = currentPlanTrigger;
            this.upgradePlanButton = upgradePlanButton;
            this.bestValueBadge = bestValueBadge;
            this.entryContentWrapper = entryContentWrapper;
            this.subscriptionStyle = subscriptionStyle;
            this.subscriptionPlan = subscriptionPlan;
        }
    }

    /**
     * Created with the fragment instance; onResume registers it for the coupon state broadcast and
     * onPause removes it.
     */
    private BroadcastReceiver discountBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Nothing is shown when no coupon is active.
            BaseCoupon coupon = CouponManager.getInstance().getActiveCoupon();

            if (coupon != null) {

                // The discount value is inserted into the coupon text with String.format in the
                // default locale.
                String message = String.format(context.getResources().getString(R.string.alert_coupon_main_text), coupon.getDiscount());

                Toast toast = Toast.makeText(getActivity(), message, DEFAULT_TOAST_DURATION);
                // The toast is anchored to the top of the screen and moved 180 pixels down from
                // there.
                toast.setGravity(Gravity.TOP, 0, 180);
                toast.show();
            }
        }
    };
}

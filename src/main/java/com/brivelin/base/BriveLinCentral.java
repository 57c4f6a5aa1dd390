package com.brivelin.base;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.google.common.collect.ObjectArrays;
import com.google.gson.Gson;
import com.brivelin.BriveLinConfig;
import com.brivelin.alert.impl.AlertProvider;
import com.brivelin.authentication.Authenticator;
import com.brivelin.db.DBManager;
import com.brivelin.lib.R;
import com.brivelin.model.AccountCategory;
import com.brivelin.model.Device;
import com.brivelin.model.Service;
import com.brivelin.model.Skeleton;
import com.brivelin.model.Storage;
import com.brivelin.model.Subscription;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.model.SubscriptionStyle;
import com.brivelin.model.User;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.notification.BriveLinNotifications;
import com.brivelin.smart_coupons.CouponManager;
import com.brivelin.ui.welcome.LoginActivity;
import com.brivelin.utils.Constants;
import com.brivelin.utils.Utils;
import com.brivelin.utils.imageloader.BriveLinImageLoader;
import com.brivelin.utils.imageloader.BrivelinDisplayOptions;
import com.brivelin.utils.mixpanel.MixpanelProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BriveLinCentral {

    public static boolean flagRegisteredDisconnectedReceiver = false;

	private static final String TAG = BriveLinCentral.class.getSimpleName();

	private static long myDeviceID = -1;
	public static String myClientID = "";

	private static BriveLinCentral instance = null;
	private static SharedPreferences mSettings;
	private static SharedPreferences.Editor mEditor;

	private boolean isInitialised = false;

	private static CouponManager manager;

	private static Skeleton data;
	private static PackageManager mPM;

	private List<SubscriptionPlan> subscriptionPlans = Collections.emptyList();
	private List<AccountCategory> accountCategories = Collections.emptyList();

	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static String uniqueID = null;

	private final AlertProvider alertProvider = new AlertProvider();

	public static String getBase64EncodedPublicKey() {
		// RSA public key used to validate the purchase signature.
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhBBt7P6OlDcPxJifiLFkIl47jy5t7eCfJey1SCNFX9XgjTxIN2/uHdcDVswUZYeesSQjYRFhbuth3TNVRCI9KG+AiTG/jGf1dr9e5h7TubhB0X1MbtPJ56hy2EPgUdqAyxWBB+oqt/469ZKe7WKlKEvS/An1E5jtdiLfT3L1ISMWu8VvCaG1/Opt2IC3GNa/we8Gw9ODcjVvzjYK1UuNMXtPxFhkdSnGjUGjhMOurZX0hdKUkC7Ay5S6Swbzjbi9CzLfoNVe0b+P+cKvdDN6qEmMsHDv92Sni4rZ7zNrTbmzOPfJnELmJOyuZioqSDheN1dKsth6bAynuBNZYlqVDQIDAQAB";
	}

	public static BriveLinCentral getInstance() {

		if (instance == null) {
			instance = new BriveLinCentral();
		}

		return instance;
	}

	/**
	 * Returns true once; the flag is cleared on the first call, so later calls in the same install
	 * return false.
	 */
	public static final boolean appFirstLaunch() {
		boolean ret = getBoolean("prefs_is_first_launch", true);
		if (ret) {
			putBoolean("prefs_is_first_launch", false);
		}

		return ret;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Must run before any preference accessor, since they use the static settings and editor set
	 * here; later calls are ignored.
	 */
	public void init(Context context) {

		if (!isInitialised) {

			mSettings = context.getSharedPreferences("brivelin", Context.MODE_PRIVATE);
			mEditor = mSettings.edit();
			mPM = context.getPackageManager();

			myClientID = getUID(context);
			isInitialised = true;
			manager = CouponManager.getInstance();
		}

	}

	// ---------------------------------------------------
	// DATA Saving and Retrieving
	// ---------------------------------------------------

	/**
	 * Save the User structure.
	 *
	 * @param t The session data
	 */
	public static void setData(Skeleton t) {
		if (t.isValid()) {
			data = t;
			saveData();
		} else {
			handleEmptyUserDataAttempt("skeleton");
		}
	}

	/**
	 * A null or invalid cached skeleton triggers a restore from preferences; if that fails the
	 * stored copy is wiped and handleEmptyUserDataAttempt() throws, which the catch swallows, so
	 * callers get null rather than an exception.
	 */
	public static Skeleton getData() {
		if (data == null || !data.isValid()) { // data is null the first time
			// this is called
			boolean ok = restoreData();
			if (!ok) {
				String rescueKey = "brivelin_data_v2";
				String skl = getString(rescueKey, "none");
				String msg = "Failed to restoreData; Skeleton: " + skl;
				try {
					if (BriveLinConfig.BACKEND.isVerboseLogging()) {
						Log.e(TAG, msg);
					}
					handleEmptyUserDataAttempt(msg);
				} catch (Exception throwable) {
					// skip
				}
				removeData();
			}
		}
		return data;
	}

	public static void setProfilePicture(ImageView imageView) {

		if (!isEmptyToken()) {
			Service service = BriveLinCentral.getInstance().getService("facebook");

			if (service != null && service.valid && !BriveLinCentral.getInstance().isServiceExpired(service)) {
				String photourl = "https://graph.facebook.com/%1$s/picture?type=large&width=200&height=200";
				String url = String.format(photourl, service.serviceUserId);
			BriveLinImageLoader.displayProfilePicture(url, imageView);

			} else {
				imageView.setImageDrawable(BrivelinDisplayOptions.PROFILE_PICTURE
						.getImageOnFail(BriveLinApplication.getInstance().getResources()));
			}
		}
	}

	public boolean isUnlimitedStorage() {
		SubscriptionPlan plan = getCurrentSubscriptionPlan();
		return plan != null && plan.isUnlimited();
	}

	public static final void performLogout(final Activity activity) {
		final Context appContext = activity.getApplicationContext();
		final String accountType = appContext.getString(R.string.authenticator_account_type);
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);

		Skeleton model = getData();
		if (model != null) {
			// The sign-out runs in every path: on account-removal callback, when removal throws,
			// and when there is no session.
			try {
				Authenticator.sendRemoveAccountSync(model.user.email, accountType,
						new AccountManagerCallback<Boolean>() {
							@Override
							public void run(AccountManagerFuture<Boolean> future) {
								// The weak reference lets the activity be collected while the
								// account manager is busy; if it is gone the callback does nothing
								// and no sign-out happens here.
								Activity callerActivity = activityRef.get();
								if (callerActivity != null) {
									try {
										future.getResult();
									} catch (Exception throwable) {
										Log.e(TAG, "Can't perform a plain logout due to an exception.", throwable);
									} finally {
										// Signs out once, whether or not the account could be removed.
										performPlainSignOut(appContext, callerActivity);
									}
								}
							}
						}, appContext);
			} catch (Exception throwable) {
				performPlainSignOut(appContext, activity);
			}
		} else {
			performPlainSignOut(appContext, activity);
		}
	}

	public static final void performPlainSignOut(Context appContext, Activity callerActivity) {
		BriveLinNotifications.cancelPrivateNotifications(appContext);
		Utils.sendBroadcast(appContext, "com.brivelin.android.LOGOUT");
		removeAccountData(appContext);

		Intent logout = new Intent(appContext, LoginActivity.class);
		callerActivity.startActivity(logout);
		callerActivity.overridePendingTransition(0, 0);
		callerActivity.finish();
	}

	public static final void removeAccountData(Context appContext) {
		// Rest client and analytics are reset even if clearing the database or preferences throws.
		try {
			DBManager.clear();
			BriveLinCentral.removeData();
		} finally {
			BriveLinRestClient.reset();
			MixpanelProvider.getAndroid(appContext).logout();
		}
	}

	public List<AccountCategory> getAccountCategories() {
		// Loaded lazily from preferences; an empty result is not cached, so the lookup is
		// repeated.
		if (accountCategories.isEmpty()) {
			String cats = getString("prefs_account_type_categories", null);
			if (TextUtils.isEmpty(cats)) {
				Log.w(TAG, "No categories for account types were found");
			} else {
				accountCategories = AccountCategory.parseList(cats);
			}
		}
		return accountCategories;
	}

	public void setAccountCategories(ArrayList<AccountCategory> value) {
		if (value != null && value.size() > 0) {
			putString("prefs_account_type_categories", AccountCategory.serializeList(value));
			this.accountCategories = value;
		} else {
			Log.e(TAG, "Attempted to try EMPTY subscription plans. It won't happen");
		}
	}

	public void setUser(User s) {
		if (s != null) {
			// Needs a loaded skeleton; a null data throws before saving.
			data.user = s;
			BriveLinCentral.saveData();
		} else {
			handleEmptyUserDataAttempt("user");
		}
	}

	public void setStorage(Storage s) {
		if (s != null) {
			data.storage = s;
			BriveLinCentral.saveData();
		} else {
			handleEmptyUserDataAttempt("storage");
		}
	}

	/**
	 * Always throws after logging and tracking, so every caller that reaches this stops there.
	 */
	private static void handleEmptyUserDataAttempt(String whatEmpty) {
		String msg = "Attempted to set empty user data for " + whatEmpty;
		Log.e(TAG, msg, new IllegalArgumentException());
		MixpanelProvider.getAndroid().trackNastyError("empty_user_data", whatEmpty);
		throw new IllegalArgumentException(msg);
	}

	/**
	 * Returns the user's current subscription plan.
	 *
	 * @return The matching SubscriptionPlan; a fallback plan if the user's plan is unknown, or a
	 * built-in free plan if no plans are stored.
	 */
	public SubscriptionPlan getCurrentSubscriptionPlan() {
		SubscriptionPlan currentPlan = null;
		List<SubscriptionPlan> intermediatePlans = getSubscriptionPlans();
		if (intermediatePlans.isEmpty()) {
			MixpanelProvider.getAndroid().trackNastyError("empty_subscription_plans",
					"Empty plan list while trying to get current");
			currentPlan = createFakeSubscriptionPlan();
		} else {
			String userSubscription = null;
			// Without a user subscription no plan matches, and the fallback below is used.
			if (data != null && data.user != null && intermediatePlans != null && data.user.subscription != null) {
				userSubscription = data.user.subscription.getAccountType();
				for (SubscriptionPlan plan : intermediatePlans) {
					if (plan.getId().equals(userSubscription)) {
						currentPlan = plan;
						break;
					}
				}
			}

			if (currentPlan == null) {
				Log.e(TAG, "The plan for this user is not defined in the Backend. "
						+ "The account type is " + userSubscription + ". " + "Did we delete this account type by mistake?");
				MixpanelProvider.getAndroid().trackNastyError("account_type_not_defined",
						"Not found while trying to get the current plan");

				// The list is non-empty here, so the fallback always finds a plan.
				currentPlan = getFallbackSubscriptionPlan(intermediatePlans);
			}
		}

		return currentPlan;
	}

	/**
	 * Returns the user's current subscription.
	 *
	 * @return Subscription, if found; {@code null} otherwise.
	 */
	public Subscription getCurrentSubscription() {
		if (data != null && data.user != null) {
			return data.user.subscription;
		}
		return null;
	}

	public boolean isPhotoLimitReached() {
		boolean photoLimitReached = false;

		if (getData() != null) {
			try {
				long photoCount = getData().storage.getTotalItems();
				long limit = getCurrentSubscriptionPlan().getItemLimit();
				// A limit of -1 means no item limit. Example: 100 items against a limit of 100 is
				// reached.
				if (photoCount >= limit && limit != -1) {
					photoLimitReached = true;
				}
			} catch (NullPointerException e) {
				handleEmptyUserDataAttempt("Photo limit");
			}
		}

		return photoLimitReached;
	}

	/**
	 * Picks a plan when the user's plan is not among the known plans.
	 *
	 * @param intermediatePlans Current known plans (from backend or storage)
	 * @return Free SubscriptionPlan if found; the first Subscription Plan otherwise.
	 */
	private SubscriptionPlan getFallbackSubscriptionPlan(List<SubscriptionPlan> intermediatePlans) {
		SubscriptionPlan result = null;
		// The loop keeps the last plan with id "free"; without one, the first stored plan is used.
		for (SubscriptionPlan plan : intermediatePlans) {
			if (plan.getId().equals("free")) {
				result = plan;
			}
		}

		if (result == null) {
			result = intermediatePlans.get(0);
		}
		return result;
	}

	/**
	 * Used only when no plans are stored: a hidden free plan of 100 items with no size or day
	 * limit (-1).
	 */
	private SubscriptionPlan createFakeSubscriptionPlan() {
		String json = "{\"id\": \"free\", \"name\": \"Free\", \"sizeLimit\": -1, \"itemLimit\": 100, \"daysLimit\": -1, \"billingModes\": [], "
				+ "\"visible\": false, \"developer\": false, \"rank\": 1 }";
		return new Gson().fromJson(json, SubscriptionPlan.class);
	}

	/**
	 * Determines if the current subscription plan is premium.
	 *
	 * @return True if the subscription plan is premium. False otherwise.
	 */
	public boolean isPremiumUser() {
		SubscriptionPlan pl = getCurrentSubscriptionPlan();
		return (pl != null && pl.getBillingModes() != null && pl.getBillingModes().size() > 0);
	}

	/**
	 * Determines if the current subscription plan is a trial plan.
	 *
	 * @return True if the subscription plan is a trial plan. False otherwise.
	 */
	public boolean isTrialUser() {
		// A days limit of -1 means the plan has no trial period.
		return getCurrentSubscriptionPlan().getDaysLimit() != -1;
	}

	/**
	 * Calculates the number of days left in the trial plan.
	 *
	 * @return Number of days left in trial period. Returns -1 if not a trial plan.
	 */
	public int getDaysLeft() {
		int daysLeft = -1;
		if (isTrialUser()) {
			BriveLinCentral pcentral = BriveLinCentral.getInstance();
			Skeleton sk = BriveLinCentral.getData();
			int originalDaysLeft = pcentral.getCurrentSubscriptionPlan().getDaysLimit();

			// Whole days since activation, rounded down; accountActivated is in milliseconds.
			// Example: a 30-day plan activated 3.5 days ago leaves 27, and the result goes
			// negative after expiry.
			long daysSinceActivation = (System.currentTimeMillis() - sk.user.accountActivated) / (1000 * 60 * 60 * 24);
			daysLeft = originalDaysLeft - (int) daysSinceActivation;
		}

		return daysLeft;
	}

	public List<SubscriptionPlan> getSubscriptionPlans() {
		// An empty cache triggers a reload from preferences on each call until plans are stored.
		if (subscriptionPlans.isEmpty()) {
			String json = getString("subscription_plans", null);
			if (json != null && !json.equals("")) {
				this.subscriptionPlans = SubscriptionPlan.parseList(json);
			} else {
				Log.w(this.getClass().getSimpleName(), "No subscription plans were found");
			}
		}
		return subscriptionPlans;
	}

	/**
	 * Returns {@code true} if any of the current subscription plans has a Google Play provider; {@code false} otherwise.
	 */
	public boolean isGooglePlayProvider() {
		boolean result = false;
		List<SubscriptionPlan> plans = getSubscriptionPlans();
		for (SubscriptionPlan plan : plans) {
			if (plan.hasProvider("googleplay")) {
				result = true;
				break;
			}
		}
		return result;
	}

	public SubscriptionPlan getSubscriptionPlan(String key) {
		List<SubscriptionPlan> plans = getSubscriptionPlans();
		for (SubscriptionPlan plan : plans) {
			if (plan.getId().equals(key)) {
				return plan;
			}
		}
		return null;
	}

	public void setSubscriptionPlans(ArrayList<SubscriptionPlan> value) {
		// An empty or null list is refused and reported, so a good stored list is never
		// overwritten by an empty one.
		if (value != null && value.size() > 0) {

			this.subscriptionPlans = value;
			String plansJson = SubscriptionPlan.serializeList(value);
			putString("subscription_plans", plansJson);
		} else {
			Log.e(this.getClass().getSimpleName(), "Attempted to try EMPTY subscription plans. It won't happen");

			MixpanelProvider.getAndroid().trackNastyError("empty_subscription_plans",
					"Attempted to set from " + new Throwable().getStackTrace()[0]);
		}
	}

	// SUBSCRIPTION STYLES and FEATURES
	public List<SubscriptionStyle> getSubscriptionStyles() {
		List<SubscriptionStyle> subscriptionStyles = new LinkedList<SubscriptionStyle>();

		Resources res = BriveLinApplication.getInstance().getApplicationContext().getResources();
		int[] bgs_left = res.getIntArray(R.array.upgrade_entry_backgrounds_left);
		int[] bgs_right = res.getIntArray(R.array.upgrade_entry_backgrounds_right);
		int[] ubuttons = res.getIntArray(R.array.upgrade_entry_buttons);

		int lleft = bgs_left.length;
		int lright = bgs_right.length;
		int ulen = ubuttons.length;
		// as many styles as the longest resource array; shorter arrays wrap around
		int len = Math.max(bgs_left.length, Math.max(bgs_right.length, ubuttons.length));

		for (int i = 0; i < len; i++) {
			subscriptionStyles.add(new SubscriptionStyle(bgs_left[i % lleft], bgs_right[i % lright], ubuttons[i % ulen]));
		}

		return subscriptionStyles;
	}

	public SubscriptionStyle getFreeSubscriptionsStyle() {
		Resources res = BriveLinApplication.getInstance().getResources();
		int color1 = res.getColor(R.color.upgrade_entry_id_free);
		int transparentColor = res.getColor(R.color.upgrade_entry_id_free_transparent);
		return new SubscriptionStyle(color1, transparentColor, color1);
	}

	public String[] getSubscriptionFeatures(SubscriptionPlan plan) {
		// The default array is returned as is for other plans; for "platinum1" a new combined
		// array is built.
		String[] features = Constants.UPGRADE_VIEW_FEATURE_DEFAULT;
		if (plan.getId().equals("platinum1")) {
			features = ObjectArrays.concat(features, Constants.UPGRADE_VIEW_FEATURE_PLATINUM, String.class);
		}
		return features;
	}

	public Service getService(String serviceName) {
		Skeleton skeleton = getData();

		if (skeleton != null && skeleton.user != null && skeleton.user.services != null) {
			for (int i = 0; i < skeleton.user.services.size(); i++) {
				if (skeleton.user.services.get(i).serviceName.equals(serviceName)) {
					return skeleton.user.services.get(i);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	public boolean isServiceExpired(Service service) {
		// An expiry of 0 or below means the service does not expire.
		return service.expired > 0 && service.expired <= Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Retrieves the application version name.
	 *
	 * @return Version name.
	 */
	public static String getCurrentVersionName() {
		PackageInfo pinfo = null;
		String version = "";
		try {
			pinfo = mPM.getPackageInfo("com.brivelin.android", 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Returns the ID of this device in the remote backend.
	 */
	public static long getMySourceId() {
		// -1 means not yet resolved; the result is cached until removeData(). If no device matches
		// myClientID the search repeats on every call and -1 is returned.
		if (myDeviceID == -1) {

			// Reads the cached skeleton directly, so this needs getData() to have loaded it first;
			// a null data or device list throws.
			List<Device> mDevices = data.user.devices;
			int size = mDevices.size();
			for (int i = 0; i < size; i++) {
				if (mDevices.get(i).clientId.equalsIgnoreCase(myClientID)) {
					myDeviceID = mDevices.get(i).deviceId;
					break;
				}
			}
		}
		return myDeviceID;
	}

	public AlertProvider getAlertProvider() {
		return alertProvider;
	}

	/**
	 * Retrieves a unique ID for this device.
	 *
	 * @param ctxt Application Context.
	 * @return Unique ID.
	 */
	public synchronized static String getUID(Context ctxt) {
		// Cached for the process; once stored in preferences the same ID is returned across
		// launches.
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = ctxt.getSharedPreferences(
					PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null) {
				// ANDROID_ID value shared by many devices, hence not unique
				String deadAndroidId = "9774d56d682e549c";
				String androidId = Settings.Secure.getString(
						ctxt.getContentResolver(), Settings.Secure.ANDROID_ID);

				// A null ANDROID_ID also takes this branch and is stored as null, so the lookup is
				// repeated next time.
				if (!deadAndroidId.equals(androidId)) {
					uniqueID = androidId;
				} else {
					final TelephonyManager tm = (TelephonyManager) ctxt
							.getSystemService(Context.TELEPHONY_SERVICE);
					// getDeviceId() needs the phone-state permission on the device; without it
					// this call can throw.
					final String tmDevice = tm.getDeviceId();
					if (tmDevice != null) {
						androidId = tmDevice;
					} else {
						androidId = UUID.randomUUID().toString();
					}
					uniqueID = androidId;
				}

				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		}
		return uniqueID;
	}

	/**
	 * Retrieves the phone's model.
	 *
	 * @return Phone model.
	 */
	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Retrieves the version of the Android OS Installed.
	 *
	 * @return Android OS version.
	 */
	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Retrieves the country of the device, from the network or else from the SIM.
	 *
	 * @param context Application Context.
	 * @return Country ISO code, or an empty string if unknown.
	 */
	public static final String getCountry(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getNetworkCountryIso();
		String simCountry = tm.getSimCountryIso();

		if (!TextUtils.isEmpty(country)) {
			country = country;
		} else if (!TextUtils.isEmpty(simCountry)) {
			country = simCountry;
		} else {
			country = "";
			Log.e(TAG, "Could not retrieve the country for this user");
		}

		return country;
	}

	/**
	 * Returns the device's phone number with a leading "+" in place of any "00" or "0" prefix,
	 * or an empty string if unknown.
	 */
	public static final String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber;
		String msisdnNumber = tm.getLine1Number();
		if (msisdnNumber != null && !msisdnNumber.isEmpty()) {
			String canonized;

			// Example: "0044123" becomes "+44123", "0123" becomes "+123"; a number already
			// starting with "+" keeps a single one.
			if (msisdnNumber.startsWith("+")) {
				canonized = msisdnNumber.substring(1);
			} else if (msisdnNumber.startsWith("00")) {
				canonized = msisdnNumber.substring(2);
			} else if (msisdnNumber.startsWith("0")) {
				canonized = msisdnNumber.substring(1);
			} else {
				canonized = msisdnNumber;
			}

			phoneNumber = "+" + canonized;
		} else {
			phoneNumber = "";
		}

		return phoneNumber;
	}

	public static SharedPreferences getPreferences() {
		return mSettings;
	}

	private static void saveData() {
		if (data.isValid()) {
			// The whole skeleton is stored as JSON under the key restoreData() reads.
			String storedData = new Gson().toJson(data);
			putString("brivelin_data_v2", storedData);
		} else {
			handleEmptyUserDataAttempt("saving incorrect Skeleton");
		}
	}

	/**
	 * Do not call this directly. Instead, call getData().
	 */
	public static boolean restoreData() {
		// A stored value of "none" is the marker for "no session", so nothing is parsed in that
		// case.
		if (isEmptyToken()) {
			return false;
		} else {
			String jsonRepresentationOfData = getString(
					"brivelin_data_v2", "none");
			// If the stored JSON were the literal "none" this would not reach here; any other
			// unparsable text throws from Gson out of this method.
			data = new Gson().fromJson(jsonRepresentationOfData,
					Skeleton.class);
			// An invalid restored skeleton is cleared so the next call does not parse it again.
			boolean whatItShouldBe = data.isValid();
			if (!whatItShouldBe) {
				removeData();
			}
			return whatItShouldBe;
		}
	}

	/**
	 * Resetting myDeviceID forces getMySourceId() to search the device list of the next user
	 * rather than reuse the old ID.
	 */
	public static void removeData() {
		putString("brivelin_data_v2", "none");
		data = null;
		myDeviceID = -1;
	}

	public static boolean isEmptyToken() {
		String storedData = getString("brivelin_data_v2",
				"none");
		return storedData.equals("none");
	}

	public static final boolean shouldImportFolders() {
		return getBoolean("sync_import_folder", true);
	}

	public static boolean isGallerySync() {
		return getBoolean("sync_gallery",
				true);
	}

	public static void setGallerySync(boolean value) {
		putBoolean("sync_gallery", value);
	}

	public static void setSyncOnlyOnWiFi(boolean value) {
		putBoolean("sync_only_wifi", value);
	}

	public static boolean isSyncOnlyOnWiFi() {
		return getBoolean("sync_only_wifi",
				true);
	}

	public static boolean getAutoUploadAlsoWhenRoaming() {
		return false;
	}

	/**
	 * Suffixes the key with the user namespace if necessary.
	 *
	 * If the key is not part of {@link Constants#PREFS_COMMON}, the current user ID is appended to it.
	 *
	 * @return The unchanged key if it is a common key. If not, the key suffixed with the current user ID if
	 * a user is present; if not, the unchanged key.
	 */
	public static String keyWithUserNamespace(String key) {
		// Every read and write goes through here, so a key outside PREFS_COMMON lands in a
		// different slot once a user is signed in; keys written before sign-in are not seen
		// afterwards unless moved by moveUserSettingToUserNamespace().
		if (!Constants.PREFS_COMMON.contains(key)) {
			// Calling getData() can, when the cached skeleton is missing, restore it through
			// getString(), which calls back into this method; "brivelin_data_v2" must stay in
			// PREFS_COMMON or this recursion never reaches a stored value.
			Skeleton data = BriveLinCentral.getData();
			// Assumes a non-null skeleton has a user; a null user throws here.
			if (data != null) {
				// only add the suffix if the user signed in and hence
				// there's a valid user ID that makes sense to add
				key = key + data.user.userId;
			}
		}
		return key;
	}

	/**
	 * Moves all user-related values from the common space to the user namespace.
	 */
	public static void moveUserSettingToUserNamespace() {
		// goes from common space to user space
		String key;
		// Each value is read from the bare key and written under the suffixed key, then the bare
		// key is removed; this only has an effect when keyWithUserNamespace() sees a signed-in
		// user, otherwise both names are the same and the value is removed.
		key = "sync_gallery";
		mEditor.putBoolean(keyWithUserNamespace(key), mSettings.getBoolean(key, true));
		mEditor.remove(key);
		mEditor.commit();
		key = "sync_only_wifi";

		mEditor.putBoolean(keyWithUserNamespace(key), mSettings.getBoolean(key, true));
		mEditor.remove(key);
		mEditor.commit();
		key = "sync_import_folder";
		mEditor.putBoolean(keyWithUserNamespace(key), mSettings.getBoolean(key, true));
		mEditor.remove(key);
		mEditor.commit();
		key = "subscription_plans";
		mEditor.putString(keyWithUserNamespace(key), mSettings.getString(key, null));
		mEditor.remove(key);
		mEditor.commit();
		key = "local_head_revision";
		mEditor.putLong(keyWithUserNamespace(key), mSettings.getLong(key, 0L));
		mEditor.remove(key);
		mEditor.commit();
		key = "latest_version_code";
		mEditor.putInt(keyWithUserNamespace(key), mSettings.getInt(key, -1));
		mEditor.remove(key);
		mEditor.commit();
	}

	public static void updateLatestVersionCodeForUser() {
		try {
			// The move only runs for a signed-in user coming from an older version code, and must
			// run before latest_version_code is rewritten below, since comesFromUpdate() reads it.
			if (!isEmptyToken() && comesFromUpdate()) {
				moveUserSettingToUserNamespace();
			}

			BriveLinApplication app = BriveLinApplication.getInstance();
			PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);

			putInt("latest_version_code", pInfo.versionCode);
			Log.d(TAG, "Updated the version code to " + pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			putInt("latest_version_code", -1);
		}
	}

	public static void checkVersionUpdate() {
		if (comesFromUpdate()) {
			// the removal is committed by the next put in updateLatestVersionCodeForUser()
			mEditor.remove("backend_url");
			Utils.sendBroadcast(BriveLinApplication.getInstance(), "com.brivelin.android.VERSION_UPGRADE");
			updateLatestVersionCodeForUser();
		}
	}

	public static boolean comesFromUpdate() {
		boolean comesFromUpdate = false;
		try {
			BriveLinApplication app = BriveLinApplication.getInstance();
			int latestVersionCode = getInt("latest_version_code", -1);
			PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);

			// A stored code of -1 (never written, or written after a lookup failure) makes any
			// real version count as an update, so a fresh install also returns true here.
			comesFromUpdate = pInfo.versionCode > latestVersionCode;
		} catch (PackageManager.NameNotFoundException nnf) {
			// We are bypassing Check for update
			comesFromUpdate = false;
		}
		return comesFromUpdate;
	}

	public static String getString(String key, String defValue) {
		return mSettings.getString(keyWithUserNamespace(key), defValue);
	}

	public static void putString(String key, String value) {
		mEditor.putString(keyWithUserNamespace(key), value);
		mEditor.commit();
	}

	public static Integer getInt(String key, int defValue) {
		return mSettings.getInt(keyWithUserNamespace(key), defValue);
	}

	public static void putInt(String key, int value) {
		mEditor.putInt(keyWithUserNamespace(key), value);
		mEditor.commit();
	}

	public static long getLong(String key, long defValue) {
		return mSettings.getLong(keyWithUserNamespace(key), defValue);
	}

	public static void putLong(String key, long value) {
		mEditor.putLong(keyWithUserNamespace(key), value);
		mEditor.commit();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return mSettings.getBoolean(keyWithUserNamespace(key), defValue);
	}

	public static void putBoolean(String key, boolean value) {
		mEditor.putBoolean(keyWithUserNamespace(key), value);
		mEditor.commit();
	}

	public static void releaseMemory() {
	}

	// ---------------------------------------------------
	// Manage Network Usage
	// ---------------------------------------------------

	/**
	 * Determines if the current network state is OK for network usage.
	 *
	 * @return {@code true} if OK; {@code false} otherwise.
	 */
	public static final boolean isNetworkUsageAllowed() {
		return isNetworkUsageAllowed(BriveLinApplication.getInstance());
	}

	public static boolean isNetworkUsageAllowed(Context context) {
		Connectivity connectivity = Connectivity.getConnectivity(context);
		boolean ok = true;

		// With Wi-Fi only, any non-Wi-Fi link is refused; otherwise Wi-Fi and mobile pass, and
		// another connected link passes unless it is roaming.
		if (isSyncOnlyOnWiFi()) {
			if (!connectivity.isWifi()) {
				ok = false;
				logCantUseNetwork("not connected to a wifi network");
			}
		} else { // if user doesn't set sync_only_wifi, we must also check mobile
			if (!connectivity.isWifi() && !connectivity.isMobile()) {
				if (!connectivity.isConnected()) { // for completeness
					ok = false;
					logCantUseNetwork("not connected to any mobile network (2)");
				} else if (!getAutoUploadAlsoWhenRoaming() && connectivity.isRoaming()) {
					ok = false;
					logCantUseNetwork("roaming");
				}
			}
		}

		return ok;
	}

	private static void logCantUseNetwork(String why) {
		Log.v(TAG, "Can't use network: " + why);
	}

}

/*
 * Holds the literal strings sent to Mixpanel as event names, property keys and a few property
 * values, grouped by the project that receives them. Top-level members serve both instances.
 * Combined holds the super-property keys MixpanelProvider registers on the combined instance,
 * Android holds the rest, and Errors lists ids for trackNastyError. Each string is what Mixpanel
 * stores, so changing one splits its data in reports between the old and new name. Members without
 * public can only be read inside this package.
 */
package com.brivelin.utils.mixpanel;

/**
 * Only static string constants live here, so it is used through its name, not through instances.
 */
public class MixpanelConstants {

	/**
	 * Public and top-level because trackNewSessionInMixpanel sets it on both instances to the
	 * current subscription's account category, and only when a subscription exists.
	 */
	public static final String SUPER_PROPERTY_ACCOUNT_CATEGORY = "Account Category";
	/**
	 * Tracked on both instances at the end of trackNewSessionInMixpanel, after identity and super
	 * properties are set, so each session event carries them.
	 */
	final static String EVENT_SESSION = "session";

	/**
	 * Constants that apply in combined tracking scope
	 */
	public static class Combined {
		/**
		 * MixpanelProvider.initSuperPropertiesCombined sets all five once, when the combined
		 * instance is first built: device_type and os_type to "android", and device_model,
		 * app_version and os_version from BriveLinCentral.
		 */
		static final String SUPER_PROPERTY_APP_VERSION = "app_version";
		static final String SUPER_PROPERTY_OS_TYPE = "os_type";
		static final String SUPER_PROPERTY_OS_VERSION = "os_version";
		static final String SUPER_PROPERTY_DEVICE_MODEL = "device_model";
		static final String SUPER_PROPERTY_DEVICE_TYPE = "device_type";
	}

	/**
	 * Constants that apply in Android-only scope
	 */
	public static class Android {
		/**
		 * Names mix spaced title case and snake_case; each must be kept exactly as written, since
		 * the string itself is the key seen in reports.
		 */
		public static final String PROPERTY_AUTH_SERVICE_VALUE_BACKEND = "Backend";
		public static final String PROPERTY_AUTH_SERVICE_VALUE_BACKEND_AFTER_FACEBOOK = "BackendAfterFacebook";
		public static final String PROPERTY_AUTH_SERVICE_VALUE_FACEBOOK = "Facebook";
		/**
		 * trackNewBornInMixpanel passes this key with its value as a pair, e.g.
		 * trackEvent("$born", "Auth Service", authServiceProperty).
		 */
		public static final String PROPERTY_AUTH_SERVICE = "Auth Service";
		public static final String PROPERTY_AUTH_FAILURE_REASON = "Reason";
		public static final String PROPERTY_NUMBER_OF_RESTORED_PHOTOS = "number_of_restored_photos";
		public static final String PROPERTY_NUMBER_OF_RESTORABLE_PHOTOS = "number_of_restorable_photos";
		
		/**
		 * Every event name in this block is a lower snake_case string sent as the first argument
		 * of trackEvent.
		 */
		public static final String EVENT_LOGIN_SUCCESS = "login_success";
		public static final String EVENT_LOGIN_FAIL = "login_fail";
		public static final String EVENT_LOGIN_CLICK = "login_click";
		public static final String EVENT_FROM_LOGIN_TO_SIGNUP_CLICK = "login_signup_click";
		public static final String EVENT_FROM_SMS_VALIDATION_TO_LOGIN_CLICK = "login_sms_validation_click";

		/**
		 * The leading $ is part of the event name; trackNewBornInMixpanel sends it on the Android
		 * instance only.
		 */
		public static final String EVENT_BORN = "$born";

		public static final String EVENT_SIGNUP_CLICK = "signup_click";
		public static final String EVENT_FROM_SIGNUP_TO_LOGIN_CLICK = "signup_login_click";
		public static final String EVENT_RESTORED_DELETED = "restored_deleted_photos";
		public static final String EVENT_SIGNUP_FAIL = "signup_fail";
		public static final String EVENT_SIGNUP_SUCCESS = "signup_success";
		public static final String EVENT_SIGNUP_TEMPORARY_FACEBOOK = "signup_temporary_facebook_sAccess";
		public static final String EVENT_REQUEST_SMS_VERIFICATION = "request_sms_verification_click";
		public static final String EVENT_REQUEST_SMS_VERIFICATION_FAILED = "request_sms_verification_failed";
		public static final String EVENT_REQUEST_SMS_VERIFICATION_SUCCESS = "request_sms_verification_success";
		public static final String EVENT_SIGNUP_RESEND_SMS_CLICK = "event_signup_resend_sms_click";

		public static final String PROPERTY_PHONE_NUMBER_CHECK = "phone_number_check";
		public static final String PROPERTY_SIM_CHECK = "sim_check";
		public static final String PROPERTY_SIM_MCCMNCS = "sim_mccmncs";
		public static final String PROPERTY_POTENTIAL_CARRIER = "potential_carrier";
		public static final String PROPERTY_FULL_REFERRAL = "full_referral";

		public static final String EVENT_MESSAGE_INVITE_FRIEND = "in_app_message_invite_friends";

		public static final String EVENT_IN_APP_MESSAGE_DISPLAY = "in_app_message_display";
		public static final String EVENT_IN_APP_MESSAGE_DISMISS = "in_app_message_dismiss";
		public static final String EVENT_IN_APP_MESSAGE_ACTION = "in_app_message_action";

		public static final String PROPERTY_IN_APP_MESSAGE_ID = "in_app_message_id";

		public static final String EVENT_BOARD_CLOSE = "board_close";

		public static final String PROPERTY_BOARD_TYPE = "board_type";
		public static final String PROPERTY_BOARD_OPEN_DURATION = "board_open_duration";

		/**
		 * Capital letters and spaces are part of these names, so "Push Type" and "push_type" would
		 * be separate properties.
		 */
		public static final String PROPERTY_PUSH_TYPE = "Push Type";
		public static final String EVENT_PUSH_DISPLAYED = "Push Displayed";

		/**
		 * Package-private and written by AndroidMixpanelWrapper.populateProfile on each
		 * identify(), from username, firstName, lastName and email; the combined wrapper sets no
		 * profile fields.
		 */
		static final String PROFILE_PROPERTY_USERNAME = "$username";
		static final String PROFILE_PROPERTY_FIRST_NAME = "$first_name";
		static final String PROFILE_PROPERTY_LAST_NAME = "$last_name";
		static final String PROFILE_PROPERTY_EMAIL = "$email";

		public static final String EVENT_UPGRADE_PLANS_OPEN = "upgrade_plans_open";
		public static final String PROPERTY_UPGRADE_PLANS_OPEN_FROM = "ComesFrom";

		public static final String EVENT_WELCOME_START = "welcome_start";

		public static final String EVENT_WELCOME_END = "welcome_end";

		public static final String PROPERTY_WELCOME_END_FROM = "welcome_end_from";

		public static final String PROPERTY_WELCOME_END_FROM_BUTTON = "main_button";
		public static final String PROPERTY_WELCOME_END_FROM_IMAGE = "image";
		public static final String PROPERTY_WELCOME_END_FROM_SKIP = "skip_button";

		public static final String EVENT_SYNC_ACTION = "sync_action";
		public static final String PROPERTY_SYNC_TRIGGER = "trigger";
		public static final String PROPERTY_SYNC_ACTION = "action";

		/**
		 * trackNewSessionInMixpanel sets this on the Android instance to the id of
		 * BriveLinCentral's current subscription plan, once per session.
		 */
		public static final String SUPER_PROPERTY_CURRENT_PLAN = "Current Plan";

		public static final String EVENT_UPGRADE_SHOWFEATURES_CLICK = "upgrade_showfeatures_click";
		public static final String EVENT_UPGRADE_CHOOSETENURE_CLICK = "upgrade_choosetenure_click";
		public static final String PROPERTY_UPGRADE_PLAN_ID = "Plan";
		public static final String PROPERTY_UPGRADE_PLAN_TENURE = "Tenure";

		public static final String EVENT_UPGRADE_SUBSCRIBE_CLICK = "upgrade_subscribe_click";
		public static final String EVENT_UPGRADE_SUBSCRIBE_FAIL = "upgrade_subscribe_fail";
		public static final String PROPERTY_UPGRADE_FAIL_ERROR_MESSAGE = "Error Message";
		public static final String EVENT_UPGRADE_SUBSCRIBE_SUCCESS = "upgrade_subscribe_success";

		public static final String EVENT_UPGRADE_UNSUBSCRIBE_CLICK = "upgrade_unsubscribe_click";
		public static final String EVENT_UPGRADE_UNSUBSCRIBE_CANCEL = "upgrade_unsubscribe_cancel";
		public static final String EVENT_UPGRADE_UNSUBSCRIBE_FAIL = "upgrade_unsubscribe_fail";
		public static final String EVENT_UPGRADE_UNSUBSCRIBE_SUCCESS = "upgrade_unsubscribe_success";
		public static final String EVENT_UPGRADE_UNSUBSCRIBE_CONTINUE = "upgrade_unsubscribe_continue";

		public static final String PROPERTY_NUM_PHOTOS = "Num photos";

		/**
		 * Set each session from Partnerships.getCarrier(context), on the Android instance only.
		 */
		public static final String SUPER_PROPERTY_CARRIER = "Carrier (Internal)";

		public static final String EVENT_PERFORMED_AB_TEST = "ab_test_performed";
		public static final String PROPERTY_CHOSEN_ALTERNATIVE = "chosen_alternative";

		public static final String PROPERTY_EXPERIMENT = "experiment_id";

		public static final String PROPERTY_PHONE_VERIFICATION_FAILURE_REASON = "Failure Reason";
		public static final String PROPERTY_PHONE_NUMBER = "Phone Number";

		public static final String EVENT_EMAIL_DESKTOP_UPLOADER = "email_desktop_uploader";
		public static final String PROPERTY_EMAIL_DESKTOP_UPLOADER_FROM = "email_desktop_uploader_from";

		public static final String EVENT_INSTALL_FROM_CAMPAIGN = "Install from campaign";

		/**
		 * Public, unlike the four $ profile keys, so code outside this package can pass it to
		 * addProfileProperty.
		 */
		public static final String PROFILE_PROPERTY_LOCAL_PHOTOS = "Local photos";

		public static final String EVENT_REDEEM_COUPON_SUCCESS = "redeem_coupon_success";
		public static final String EVENT_REDEEM_COUPON_FAILED = "redeem_coupon_failed";
		public static final String PROPERTY_COUPON_CODE = "couponCode";
		public static final String PROPERTY_COUPON_REMOTE_CALL_FAILED = "remoteCallFailed";
		
		public static final String EVENT_UPGRADE_FROM_PREMIUM_PLAN_ATTEMPT = "upgrade_upgrade_from_premium_plan_attempt";
		
		public static final String EVENT_INCONSISTENT_CARRIER_DETECTION = "inconsistent_carrier_detection";

		/**
		 * Event names do not share one style; "Share" and "Install from campaign" sit beside
		 * snake_case names and must stay as written.
		 */
		public static final String EVENT_SHARE = "Share";
		
		public static final String EVENT_UPGRADE_SUBSCRIBE_GOOGLE_PLAY_SUCCESS = "upgrade_subscribe_googleplay_success";
		public static final String EVENT_UPGRADE_SUBSCRIBE_GOOGLE_PLAY_FAIL = "upgrade_subscribe_googleplay_fail";
		
		/**
		 * Errors that could occur in Android scope and require to be
		 * investigated
		 */
		public static class Errors {
			/**
			 * These ids are passed as the id argument of trackNastyError, as
			 * trackNewSessionInMixpanel does with NOT_LOGGED_IN_YET for both a null skeleton and a
			 * zero user id.
			 */
			public static final String PHONE_NUMBER_IS_NOT_VALIDATED = "phone_number_is_not_validated";
			public static final String FAILED_TO_SWITCH_TO_TRIAL = "failed_to_switch_to_trial";
			public static final String FAILED_TO_COMPUTE_ALERT = "failed_to_compute_alert";
			public static final String PURCHASE_FLOW_FAILED = "purchase_flow_failed";
			public static final String NOT_LOGGED_IN_YET = "not_logged_in_yet";
			public static final String ACTIVITY_DESTROYED = "activity_destroyed";
			public static final String REPEATED_BATCH = "repeated_batch";
			public static final String BILLING_ERROR = "billing_error";
			public static final String NOT_SUBSCRIBED_BUT_SHOULD = "not_subscribed_but_should";
			public static final String ATTEMPTED_EMPTY_SUBSCRIPTION_PLANS = "empty_subscription_plans";
			public static final String EMPTY_USER_DATA = "empty_user_data";
			public static final String NULL_PLAN_FRAGMENT = "null_plan_fragment";
			public static final String ACCOUNT_TYPE_NOT_DEFINED = "account_type_not_defined";
			public static final String CANT_PURCHASE_SECOND_SUBSCRIPTION = "cant_purchase_second_subscription";
			public static final String READ_EMPTY_USER_DATA = "read_empty_user_data";
			public static final String ITEMS_INFO_IS_NULL = "items_info_is_null";
			public static final String UNPARSEABLE_BACKEND_RESPONSE = "unparseable_backend_response";
			public static final String NULL_ITEM_BODY = "null_item_body";
			public static final String UNKNOWN_BACKEND_RESPONSE = "unknown_backend_response";
			public static final String UNEXPECTED_ITEM_ERROR = "unexpected_item_error";

			/**
			 * Package-private, so unlike the public ids above they cannot be read by callers
			 * outside this package.
			 */
			final static String NASTY_ERROR = "nasty_error";
			final static String NASTY_ERROR_ID = "id";
			final static String NASTY_ERROR_DETAILS = "details";
			final static String NASTY_ERROR_STACK_TRACE = "stack_trace";
		}

		/**
		 * A property value rather than a key or event name; its exact text, parentheses included,
		 * is what gets stored.
		 */
		public static final String VALUE_REFERRAL_NOT_DEFINED = "(undefined)";
	}
}

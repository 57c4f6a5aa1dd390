/*
 * Sends the app's backend REST calls through one shared static AsyncHttpClient. Each call builds
 * form parameters or a URL-encoded entity, fills a format-string path template, and joins it to
 * the configured API base URL. Most request methods first put an Authorization header on the
 * shared client: setAppSecret adds a fixed bearer value for calls made before sign-in, and
 * setAccessToken adds the signed-in user's token read from BriveLinCentral. User-scoped paths
 * mostly take the user id from BriveLinCentral.getData(), so those calls need loaded user data.
 * Results go to handlers supplied by the caller, except trackSession, refreshSources and the
 * label-sharing chain, which use their own handlers.
 */
package com.brivelin.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.entity.AbstractHttpEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.BriveLinConfig;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.db.model.IdResultList;
import com.brivelin.db.model.ItemResultList;
import com.brivelin.lib.R;
import com.brivelin.model.BillingMode;
import com.brivelin.model.Item;
import com.brivelin.model.Label;
import com.brivelin.model.OptedOutNotifications;
import com.brivelin.model.Skeleton;
import com.brivelin.network.http.AsyncHttpClient;
import com.brivelin.network.http.AsyncHttpResponseHandler;
import com.brivelin.network.http.BackendResponseHandler;
import com.brivelin.network.http.RequestParams;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.responsehandler.AuthResponseHandler;
import com.brivelin.responsehandler.CollectUserDataResponseHandler;
import com.brivelin.responsehandler.SourceListResponseHandler;
import com.brivelin.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * All members are static and every asynchronous request goes through the single client field, so
 * reset() affects every later call.
 */
public class BriveLinRestClient {
    private static final String TAG = BriveLinRestClient.class.getSimpleName();

    private static final String OS_TYPE = "android";

    private static final String PATH_USERS = "users";
    /**
     * Path templates use positional specifiers: %1$s is the user id and %2$s a second id or name.
     * For example, String.format(PATH_USER_SESSION, 42L) gives "users/42/session".
     */
    private static final String PATH_USER_SESSION = PATH_USERS + "/%1$s/session";
    private static final String PATH_AUTH = "auth";
    /**
     * This template ends in a slash and has no provider segment; switchSubscription and
     * changeSubscription post to it.
     */
    private static final String PATH_CHANGE_SUBSCRIBE = PATH_USERS + "/%1$s/subscription/";
    private static final String PATH_SUBSCRIBE = PATH_USERS + "/%1$s/subscription/%2$s";
    /**
     * The soft flag goes in the query string; unsubscribe passes the boolean true, which %2$s
     * formats as "true", giving "users/42/subscription?soft=true".
     */
    private static final String PATH_UNSUBSCRIBE = PATH_USERS + "/%1$s/subscription?soft=%2$s";

    /**
     * emailAboutDesktopUploader fills %2$s with the literal "desktop".
     */
    private static final String PATH_DEVICE_EMAIL = PATH_USERS + "/%1$s/invite/device/%2$s";

    public static final String PATH_USER = PATH_USERS + "/%1$s";

    public static final String PATH_MESSAGING = PATH_USERS + "/%1$s/messaging";
    public static final String PATH_MESSAGING_OPTOUT =
            PATH_USERS + "/%1$s/messaging/optout";

    private static final String PATH_ACCOUNT_CATEGORIES = "accounts/categories";
    private static final String PATH_ACCOUNT_TYPE = PATH_USERS + "/%1$s/accounts/types";

    private static final String PATH_SERVICES = PATH_USERS + "/%1$s/services";
    public static final String PATH_RESET_PASSWORD = PATH_USERS + "/resetPassword";
    private static final String PATH_SOURCES = PATH_USERS + "/%1$s/sources";

    /**
     * This is the only template that starts with a slash; the deprecated shareItems fills %1$s
     * with its method argument.
     */
    private static final String PATH_SHARE = "/share/%1$s";
    /**
     * %2$s here takes the text from Utils.getSelectionString for a set of item ids, not a single
     * id.
     */
    private static final String PATH_IMAGES_LABELS = PATH_USERS + "/%1$s/images/%2$s/labels";
    private static final String PATH_IMAGES_METATAGS = PATH_USERS + "/%1$s/images/%2$s/metaTags";

    public static final String PATH_IMAGES = PATH_USERS + "/%1$s/images";
    public static final String PATH_IMAGE_RAW = PATH_USERS + "/%1$s/images/%2$s/raw";

    private static final String PATH_USERS_LABEL = PATH_USERS + "/%1$s/labels/%2$s";
    public static final String PATH_LABELS = PATH_USERS + "/%1$s/labels";
    public static final String PATH_LABELS_ITEMS = PATH_USERS + "/%1$s/labels/%2$s/items";

    private static final String PATH_REDEEM_COUPON = PATH_USERS + "/%1$s/coupon";

    /**
     * The phone number is placed directly in the path; String.format does no URL encoding.
     */
    private static final String PATH_PHONE_VERIFY = "phone/%1$s/verify";

    /**
     * verifyPhoneNumberBySMS sends this value under the "mode" form key.
     */
    private static final String VERIFICATION_MODE_SMS = "text";

    /**
     * %1$s is the service name passed to loginWithFacebook and signupWithFacebook. The same name
     * is also sent as a form field.
     */
    private static final String PATH_AUTH_SERVICE = "services/%1$s/auth/exchange/token";

    /**
     * The SMS code, key and version travel in the query string, not the form. For example, code
     * "1234", key "k" and version 2 give "auth/phone?code=1234&key=k&version=2".
     */
    private static final String PATH_AUTH_PHONE = "auth/phone?code=%1$s&key=%2$s&version=%3$s";
    
    /**
     * retrieveSource fills this with an explicit user id and source id.
     */
    private static final String PATH_USERS_SOURCE = PATH_USERS + "/%1$s/sources/%2$s";

    private static final String PARAM_ACCESS_TOKEN = "accessToken";

    private static final String PARAM_PASSWORD = "password";

    private static final String PARAM_PUSHTOKEN = "pushToken";

    private static final String PARAM_PUSH_ENABLED = "pushEnabled";

    private static final String PARAM_CATEGORY_ID = "accountCategoryId";

    private static final String PARAM_EMAIL = "email";

    private static final String PARAM_USERNAME = "username";

    private static final String PARAM_FIRSTNAME = "firstName";

    private static final String PARAM_LASTNAME = "lastName";

    private static final String PARAM_SERVICE_NAME = "serviceName";

    private static final String PARAM_SERVICE_USERID = "serviceUserId";

    private static final String PARAM_VANITY_NAME = "vanityName";

    private static final String PARAM_FULL_NAME = "fullName";

    private static final String PARAM_APP_ID = "applicationId";

    private static final String PARAM_ITEM_ID = "itemId";

    /**
     * The key sent on the wire is the singular "recipient", although shareItems passes one
     * recipients string.
     */
    private static final String PARAM_RECIPIENTS = "recipient";

    private static final String PARAM_ITEMTYPE = "itemType";

    private static final String PARAM_ACCOUNT_TYPE = "accountType";

    private static final String PARAM_BILLING_MODE = "billingMode";

    private static final String PARAM_MODEL = "model";

    private static final String PARAM_CLIENT_ID = "clientId";

    private static final String PARAM_DEVICE_TYPE = "deviceType";

    private static final String PARAM_CURRENT_COUNTRY = "currentCountry";

    private static final String PARAM_SECRET = "secret";

    private static final String PARAM_PAYMENT_ID = "paymentId";

    private static final String PARAM_PRODUCT_ID = "productId";

    private static final String PARAM_SIGNATURE = "paymentSignature";

    private static final String PARAM_OS_TYPE = "osType";

    private static final String PARAM_OS_VERSION = "osVersion";

    private static final String PARAM_APP_VERSION = "appVersion";

    private static final String PARAM_USER_ID = "userId";

    private static final String PARAM_PACKAGE_NAME = "packageName";

    private static final String PARAM_PURCHASE_TIME = "purchaseTime";

    private static final String PARAM_PURCHASE_STATE = "purchaseState";

    private static final String PARAM_PURCHASE_TOKEN = "purchaseToken";

    private static final String PARAM_DEVELOPER_PAYLOAD = "developerPayload";

    private static final String PARAM_ORDER_ID = "orderId";

    /**
     * This key is used twice: as a form field in redeemCoupon, and as a query key that
     * deleteCoupon appends by hand.
     */
    public static final String PARAM_COUPON_CODE = "couponDisplayId";

    /**
     * The device name sent at sign-up and login is the same model string that is sent under
     * "model".
     */
    private static final String PARAM_DEVICE_NAME = "name";

    private static final String PARAM_PHONE_NUMBER = "phoneNumber";

    private static final String PARAM_SMS_KEY = "key";

    private static final String PARAM_SMS_CODE = "code";

    private static final String PARAM_SMS_VERSION = "version";

    public static final String PARAM_DATA = "data";

    public static final String PARAM_CONTENTTYPE = "contentType";

    public static final String PARAM_LABELS = "labels";

    public static final String PARAM_LABEL = "label";

    public static final String PARAM_WIDTH = "width";

    public static final String PARAM_HEIGHT = "height";

    public static final String PARAM_SIZE = "size";

    public static final String PARAM_CREATED = "created";

    public static final String PARAM_FINGERPRINT = "fingerprint";

    public static final String PARAM_FINGERPRINT_ALGORITHM = "fingerprintAlgorithm";

    public static final String PARAM_HIDDEN = "hidden";

    public static final String PARAM_ACTIVE = "active";

    public static final String PARAM_CAPTION = "caption";

    public static final String SORT_ORDER = "sortOrder";

    public static final String PARAM_FROM_REVISION = "minRevision";

    public static final String SORT_FIELD = "sortField";

    public static final String PARAM_SOURCE_ITEM_ID = "sourceItemId";

    public static final String PARAM_VERIFICATION_MODE = "mode";

    public static final String FIELD_REVISION = "revision";

    public static final String FIELD_SOURCES = "sources";

    public static final String INCLUDE_LOCKED = "includeLocked";

    public static final String ONLY_FULLY_UPLOADED = "onlyUploaded";
    
    public static final String INCLUDE_DELETED = "includeDeleted";

    /**
     * updatePermission sends the permission string under this key.
     */
    private static final String PARAM_PERMISSION = "permission";

    // used for notification opt-out
    private static final String PARAM_OPTEDOUT_EMAIL = "optoutEmail";

    /**
     * unsubscribeNotifications emits one pair with this key for each push type, alongside one
     * optoutEmail pair for each email type.
     */
    private static final String PARAM_OPTEDOUT_PUSH = "optoutAndroidPush";


    /**
     * Creates a new instance of {@link AsyncHttpClient}
     */
    private static AsyncHttpClient client = new AsyncHttpClient();


    /**
     * Builds the body as a list of name/value pairs, so the same key can appear once for each
     * notification type. For example, two email types and one push type give three pairs: two
     * under optoutEmail and one under optoutAndroidPush.
     */
    public static void unsubscribeNotifications(Context context,
                                               List<OptedOutNotifications.NotificationType>
                                                       unsubscribeEmailTypes,
                                               List<OptedOutNotifications.NotificationType>
                                                       unsubscribePushesTypes,
                                               BackendResponseHandler backendResponseHandler) {
        setAccessToken();
        List<BasicNameValuePair> keyValueParams = new LinkedList<BasicNameValuePair>();
        // If both lists are empty, no pairs are added and the request is still posted, with an
        // empty form body.
        for (OptedOutNotifications.NotificationType type : unsubscribeEmailTypes) {
            keyValueParams.add(new BasicNameValuePair(PARAM_OPTEDOUT_EMAIL, type.toString()));
        }

        for (OptedOutNotifications.NotificationType type : unsubscribePushesTypes) {
            keyValueParams.add(new BasicNameValuePair(PARAM_OPTEDOUT_PUSH, type.toString()));
        }

        try {
            // If RequestParams.ENCODING is not a supported charset, the catch below only logs; the
            // request is not sent and backendResponseHandler is never called.
            HttpEntity entity = new UrlEncodedFormEntity(keyValueParams, RequestParams.ENCODING);
            String relativeUrl = String.format(PATH_MESSAGING_OPTOUT,
                    BriveLinCentral.getData().user.userId);
            // Passes a null content type, so the entity's own form-encoded type applies.
            client.post(context, getAbsoluteUrl(relativeUrl), entity, null, backendResponseHandler);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Not able to perform request", e);
        }
    }

    /**
     * Creates an account while unauthenticated, using the app token header. Along with the
     * credentials it sends the GCM registration id, device and OS details, the app version and the
     * current country.
     */
    public static void signup(Context context, String username, String password,
            String firstname, String lastname, String accountCategoryId,
            AuthResponseHandler authResponseHandler) {
        setAppSecret();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_USERNAME, username);
        params.put(BriveLinRestClient.PARAM_PASSWORD, password);
        params.put(BriveLinRestClient.PARAM_FIRSTNAME, firstname);
        params.put(BriveLinRestClient.PARAM_LASTNAME, lastname);
        params.put(BriveLinRestClient.PARAM_PUSHTOKEN,
                GCMRegistrar.getRegistrationId(context));
        params.put(BriveLinRestClient.PARAM_PUSH_ENABLED, String.valueOf(true));
        params.put(BriveLinRestClient.PARAM_MODEL,
                BriveLinCentral.getModel());
        params.put(BriveLinRestClient.PARAM_CLIENT_ID,
                BriveLinCentral.myClientID);
        // OS_TYPE is sent as both deviceType and osType.
        params.put(BriveLinRestClient.PARAM_DEVICE_TYPE, OS_TYPE);
        params.put(BriveLinRestClient.PARAM_DEVICE_NAME, BriveLinCentral.getModel());
        // TextUtils.isEmpty is true for both null and "", so the category field is left out in
        // either case.
        if (!TextUtils.isEmpty(accountCategoryId)) {
            params.put(BriveLinRestClient.PARAM_CATEGORY_ID, accountCategoryId);
        }
        // getAppVersion returns "0" if the package lookup fails, so this field is always present.
        params.put(BriveLinRestClient.PARAM_APP_VERSION, getAppVersion());
        params.put(BriveLinRestClient.PARAM_OS_TYPE, OS_TYPE);
        params.put(BriveLinRestClient.PARAM_OS_VERSION, Build.VERSION.RELEASE);
        params.put(BriveLinRestClient.PARAM_CURRENT_COUNTRY,
                BriveLinCentral.getCountry(context));
        client.post(getAbsoluteUrl(PATH_USERS), params, authResponseHandler);
    }

    /**
     * Sends the same form fields as signup plus the phone number, but posts to the phone auth
     * path, whose query string carries the SMS verification values.
     */
    public static void signupWithPhone(Context context, String username, String password,
            String firstname, String lastname, String accountCategoryId, String phoneNumber,
            String smsCode, String smsKey, int smsVersion, AuthResponseHandler authResponseHandler) {
        setAppSecret();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_USERNAME, username);
        params.put(BriveLinRestClient.PARAM_PASSWORD, password);
        params.put(BriveLinRestClient.PARAM_FIRSTNAME, firstname);
        params.put(BriveLinRestClient.PARAM_LASTNAME, lastname);
        params.put(BriveLinRestClient.PARAM_PUSHTOKEN,
                GCMRegistrar.getRegistrationId(context));
        params.put(BriveLinRestClient.PARAM_PUSH_ENABLED, String.valueOf(true));
        params.put(BriveLinRestClient.PARAM_MODEL,
                BriveLinCentral.getModel());
        params.put(BriveLinRestClient.PARAM_CLIENT_ID,
                BriveLinCentral.myClientID);
        params.put(BriveLinRestClient.PARAM_DEVICE_TYPE, OS_TYPE);
        params.put(BriveLinRestClient.PARAM_DEVICE_NAME, BriveLinCentral.getModel());
        if (!TextUtils.isEmpty(accountCategoryId)) {
            params.put(BriveLinRestClient.PARAM_CATEGORY_ID, accountCategoryId);
        }
        params.put(BriveLinRestClient.PARAM_APP_VERSION, getAppVersion());
        params.put(BriveLinRestClient.PARAM_OS_TYPE, OS_TYPE);
        params.put(BriveLinRestClient.PARAM_OS_VERSION, Build.VERSION.RELEASE);
        params.put(BriveLinRestClient.PARAM_CURRENT_COUNTRY,
                BriveLinCentral.getCountry(context));
        params.put(BriveLinRestClient.PARAM_PHONE_NUMBER, phoneNumber);
        // smsVersion is an int, and %3$s renders it in decimal, e.g. 2 becomes "2".
        String relativeUrl = String.format(PATH_AUTH_PHONE, smsCode, smsKey, smsVersion);
        client.post(getAbsoluteUrl(relativeUrl), params, authResponseHandler);
    }

    /**
     * Password login to "auth" using the app token header. It sends the same device and version
     * fields as signup, without name or category.
     */
    public static void auth(Context context, String username, String password,
            AuthResponseHandler authResponseHandler) {
        setAppSecret();
        RequestParams params = new RequestParams();

        params.put(BriveLinRestClient.PARAM_USERNAME, username);
        params.put(BriveLinRestClient.PARAM_PASSWORD, password);
        params.put(BriveLinRestClient.PARAM_PUSHTOKEN,
                GCMRegistrar.getRegistrationId(context));
        params.put(BriveLinRestClient.PARAM_PUSH_ENABLED, String.valueOf(true));
        params.put(BriveLinRestClient.PARAM_MODEL,
                BriveLinCentral.getModel());
        params.put(BriveLinRestClient.PARAM_CLIENT_ID,
                BriveLinCentral.myClientID);
        params.put(BriveLinRestClient.PARAM_DEVICE_TYPE, OS_TYPE);
        params.put(BriveLinRestClient.PARAM_DEVICE_NAME, BriveLinCentral.getModel());
        params.put(BriveLinRestClient.PARAM_APP_VERSION, getAppVersion());
        params.put(BriveLinRestClient.PARAM_OS_TYPE, OS_TYPE);
        params.put(BriveLinRestClient.PARAM_OS_VERSION, Build.VERSION.RELEASE);
        params.put(BriveLinRestClient.PARAM_CURRENT_COUNTRY,
                BriveLinCentral.getCountry(context));
        client.post(getAbsoluteUrl(PATH_AUTH), params, authResponseHandler);
    }

    /**
     * Exchanges an external service's user id and access token for a backend session. The service
     * name sets the path and is also sent in the form; the app id comes from a string resource.
     */
    public static void loginWithFacebook(Context context, String service, String serviceUserId,
            String accessToken, String vanityName, String fullName,
            AuthResponseHandler authResponseHandler) {
        setAppSecret();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_SERVICE_NAME, service);
        params.put(BriveLinRestClient.PARAM_SERVICE_USERID, serviceUserId);
        params.put(BriveLinRestClient.PARAM_ACCESS_TOKEN, accessToken);
        params.put(BriveLinRestClient.PARAM_VANITY_NAME, vanityName);
        params.put(BriveLinRestClient.PARAM_FULL_NAME, fullName);
        params.put(BriveLinRestClient.PARAM_APP_ID, context.getString(R.string.app_facebook_id));
        params.put(BriveLinRestClient.PARAM_SECRET, "YOUR_FACEBOOK_APP_SECRET");
        // The active and itemType values are fixed for this exchange, the same as in both
        // addService overloads.
        params.put(BriveLinRestClient.PARAM_ACTIVE, "true");
        params.put(BriveLinRestClient.PARAM_ITEMTYPE, "image");
        params.put(BriveLinRestClient.PARAM_PUSHTOKEN,
                GCMRegistrar.getRegistrationId(context));
        params.put(BriveLinRestClient.PARAM_PUSH_ENABLED, String.valueOf(true));
        params.put(BriveLinRestClient.PARAM_MODEL,
                BriveLinCentral.getModel());
        params.put(BriveLinRestClient.PARAM_CLIENT_ID,
                BriveLinCentral.myClientID);
        params.put(BriveLinRestClient.PARAM_DEVICE_TYPE, OS_TYPE);
        params.put(BriveLinRestClient.PARAM_DEVICE_NAME, BriveLinCentral.getModel());
        params.put(BriveLinRestClient.PARAM_CURRENT_COUNTRY,
                BriveLinCentral.getCountry(context));
        params.put(BriveLinRestClient.PARAM_APP_VERSION, getAppVersion());
        client.post(getAbsoluteUrl(String.format(PATH_AUTH_SERVICE, service)), params,
                authResponseHandler);
    }

    /**
     * Same endpoint and fields as loginWithFacebook; the only difference is that a non-empty
     * accountCategoryId is added to the form.
     */
    public static void signupWithFacebook(Context context, String service, String serviceUserId,
            String accessToken, String vanityName, String fullName, String accountCategoryId,
            AuthResponseHandler authResponseHandler) {
        setAppSecret();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_SERVICE_NAME, service);
        params.put(BriveLinRestClient.PARAM_SERVICE_USERID, serviceUserId);
        params.put(BriveLinRestClient.PARAM_ACCESS_TOKEN, accessToken);
        params.put(BriveLinRestClient.PARAM_VANITY_NAME, vanityName);
        params.put(BriveLinRestClient.PARAM_FULL_NAME, fullName);
        params.put(BriveLinRestClient.PARAM_APP_ID, context.getString(R.string.app_facebook_id));
        params.put(BriveLinRestClient.PARAM_SECRET, "YOUR_FACEBOOK_APP_SECRET");
        params.put(BriveLinRestClient.PARAM_ACTIVE, "true");
        params.put(BriveLinRestClient.PARAM_ITEMTYPE, "image");
        params.put(BriveLinRestClient.PARAM_PUSHTOKEN,
                GCMRegistrar.getRegistrationId(context));
        params.put(BriveLinRestClient.PARAM_PUSH_ENABLED, String.valueOf(true));
        params.put(BriveLinRestClient.PARAM_MODEL,
                BriveLinCentral.getModel());
        params.put(BriveLinRestClient.PARAM_CLIENT_ID,
                BriveLinCentral.myClientID);
        params.put(BriveLinRestClient.PARAM_DEVICE_TYPE, OS_TYPE);
        params.put(BriveLinRestClient.PARAM_DEVICE_NAME, BriveLinCentral.getModel());
        params.put(BriveLinRestClient.PARAM_CURRENT_COUNTRY,
                BriveLinCentral.getCountry(context));
        params.put(BriveLinRestClient.PARAM_APP_VERSION, getAppVersion());
        if (!TextUtils.isEmpty(accountCategoryId)) {
            params.put(BriveLinRestClient.PARAM_CATEGORY_ID, accountCategoryId);
        }
        client.post(getAbsoluteUrl(String.format(PATH_AUTH_SERVICE, service)), params,
                authResponseHandler);
    }

    /**
     * The path uses the userId argument, but the form's userId comes from BriveLinCentral. The
     * two can differ if the caller passes another id.
     */
    public static void trackSession(Context context, long userId) {
        // The result is only logged through LogOnlyResponseHandler; no caller is told whether the
        // call succeeded.
        setAccessToken();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_USER_ID,
                String.valueOf(BriveLinCentral.getData().user.userId));
        params.put(BriveLinRestClient.PARAM_CURRENT_COUNTRY,
                BriveLinCentral.getCountry(context));
        client.post(getAbsoluteUrl(String.format(PATH_USER_SESSION, userId)),
                params, new LogOnlyResponseHandler());
    }

    /**
     * Reset current HTTP client, exclude that from access token and etc. After this operation you
     * should re-init it with the same information you do on sign in/sign up operations.
     */
    public static void reset() {
        // The new client starts without the headers added to the old one. setAppSecret then gives
        // it the app token, so unauthenticated calls such as auth or resetPassword work right
        // away.
        client = new AsyncHttpClient();
        setAppSecret();
    }

    public static void switchSubscription(String accountType, BillingMode billingMode,
            AsyncHttpResponseHandler handler) {
        // Unwraps the BillingMode into its BillingModeType and delegates, so both overloads send
        // the same form.
        switchSubscription(accountType, billingMode.getMode(), handler);
    }

    public static void switchSubscription(String accountType,
            BillingMode.BillingModeType billingMode,
            AsyncHttpResponseHandler handler) {
        setAccessToken();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_ACCOUNT_TYPE, accountType);
        // The enum's toString() value is what the backend receives as billingMode.
        params.put(BriveLinRestClient.PARAM_BILLING_MODE, billingMode.toString());
        client.post(getAbsoluteUrl(String.format(PATH_CHANGE_SUBSCRIBE,
                BriveLinCentral.getData().user.userId)), params, handler);
    }

    /**
     * Posts payment details to the provider-specific subscription path
     * "users/{userId}/subscription/{provider}". paymentID is converted to its decimal string.
     */
    public static void fakeSubscribtion(String accountType, String productId, String provider,
                                    int paymentID, String signature,
                                    AsyncHttpResponseHandler handler) {
        setAccessToken();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_ACCOUNT_TYPE, accountType);
        params.put(BriveLinRestClient.PARAM_PAYMENT_ID, String.valueOf(paymentID));
        params.put(BriveLinRestClient.PARAM_SIGNATURE, signature);
        params.put(BriveLinRestClient.PARAM_PRODUCT_ID, productId);
        client.post(
                getAbsoluteUrl(String.format(PATH_SUBSCRIBE, BriveLinCentral.getData().user.userId,
                                             provider)), params, handler);
    }

    /**
     * Sends store purchase details for the signed-in user to
     * "users/{userId}/subscription/{provider}". The user id appears in both the path and the form.
     */
    public static void realSubscribtion(String accountType,
                                        String packageName,
                                        String orderId,
                                        String developerPayload,
                                        Long purchaseTime,
                                        Integer purchaseState,
                                        String purchaseToken,
                                        String productId,
                                        String provider,
                                        String signature,
                                        AsyncHttpResponseHandler handler) {
        setAccessToken();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_USER_ID,
                   String.valueOf(BriveLinCentral.getData().user.userId));
        params.put(BriveLinRestClient.PARAM_PACKAGE_NAME, packageName);
        params.put(BriveLinRestClient.PARAM_ORDER_ID, orderId);
        params.put(BriveLinRestClient.PARAM_PRODUCT_ID, productId);
        params.put(
                BriveLinRestClient.PARAM_DEVELOPER_PAYLOAD, developerPayload);
        // purchaseTime is a Long, so String.valueOf resolves to the Object overload; a null value
        // is sent as the text "null" rather than throwing.
        params.put(BriveLinRestClient.PARAM_PURCHASE_TIME, String
                .valueOf(purchaseTime));
        // purchaseState goes through the same Object overload, so null is sent as "null".
        params.put(BriveLinRestClient.PARAM_PURCHASE_STATE, String
                .valueOf(purchaseState));
        params.put(BriveLinRestClient.PARAM_PURCHASE_TOKEN, purchaseToken);
        params.put(BriveLinRestClient.PARAM_ACCOUNT_TYPE, accountType);
        client.post(
                getAbsoluteUrl(String.format(PATH_SUBSCRIBE, BriveLinCentral.getData().user.userId,
                                             provider)), params, handler);
    }

    /**
     * A lighter variant that sends only the account type and product id to the provider path.
     * String.valueOf on a null productId yields "null".
     */
    public static void eggSubscribtion(String accountType, String productId, String provider,
            AsyncHttpResponseHandler handler) {
        setAccessToken();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_ACCOUNT_TYPE, accountType);
        params.put(BriveLinRestClient.PARAM_PRODUCT_ID, String.valueOf(productId));
        client.post(
                getAbsoluteUrl(String.format(PATH_SUBSCRIBE, BriveLinCentral.getData().user.userId,
                                             provider)), params, handler);
    }

    /**
     * Same request as switchSubscription, but billingMode is passed through as a raw string
     * instead of an enum.
     */
    public static void changeSubscription(String accountType,
            String billingMode, AsyncHttpResponseHandler subscribeHandler) {
        setAccessToken();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_ACCOUNT_TYPE, accountType);
        params.put(BriveLinRestClient.PARAM_BILLING_MODE, billingMode);
        client.post(getAbsoluteUrl(String.format(PATH_CHANGE_SUBSCRIBE,
                BriveLinCentral.getData().user.userId)), params, subscribeHandler);
    }

    /**
     * Issues a DELETE to the subscription path with soft=true; it sends no body or form
     * parameters.
     */
    public static void unsubscribe(AsyncHttpResponseHandler handler) {
        setAccessToken();
        Skeleton skeletonwithuser = BriveLinCentral.getData();
        String relativeUrl = String.format(PATH_UNSUBSCRIBE, skeletonwithuser.user.userId, true);
        client.delete(getAbsoluteUrl(relativeUrl), handler);
    }

    /**
     * Uses the app token because categories are fetched before an account exists; for example, the
     * sign-up flows accept a category id.
     */
    public static void getAccountCategories(AsyncHttpResponseHandler handler) {
        setAppSecret();
        client.get(getAbsoluteUrl(PATH_ACCOUNT_CATEGORIES), handler);
    }

    /**
     * If there is no user data, the handler's onFailure receives a NullPointerException and no
     * request is made. In that case setAccessToken, called first, has also added no header.
     */
    public static void getAccountTypes(AsyncHttpResponseHandler handler) {
        setAccessToken();
        Skeleton skeleton = BriveLinCentral.getData();
        if (skeleton == null) {
            handler.onFailure(new NullPointerException("Null user data"));
        } else {
            long userId = BriveLinCentral.getData().user.userId;
            client.get(getAbsoluteUrl(String.format(PATH_ACCOUNT_TYPE, userId)), handler);
        }
    }

    /**
     * Uses the app token because the user is not signed in when resetting a password.
     */
    public static void resetPassword(String email, BackendResponseHandler statusResponseHandler) {
        setAppSecret();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_EMAIL, email);
        client.post(getAbsoluteUrl(PATH_RESET_PASSWORD), params,
                statusResponseHandler);
    }

    /**
     * Has no null check on BriveLinCentral.getData(), so it needs loaded user data. The response
     * goes to a new SourceListResponseHandler rather than to a caller.
     */
    public static void refreshSources() {
        setAccessToken();
        client.get(getAbsoluteUrl(String.format(PATH_SOURCES,
                BriveLinCentral.getData().user.userId)), new SourceListResponseHandler());
    }

    /**
     * Links an external service account to the signed-in user by posting to
     * "users/{userId}/services". This overload also sends fullName and the app id.
     */
    public static void addService(String serviceName, String serviceUserId,
            String accessToken, String vanityName, String fullName, String appId,
            BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        Skeleton skeletonwithuser = BriveLinCentral.getData();
        // With no user data, the caller's handler fails with a NullPointerException and nothing is
        // sent.
        if (skeletonwithuser == null) {
            statusResponseHandler.onFailure(new NullPointerException("Null user data"));
        } else {
            RequestParams params = new RequestParams();
            params.put(BriveLinRestClient.PARAM_SERVICE_NAME, serviceName);

            params.put(BriveLinRestClient.PARAM_SERVICE_USERID, serviceUserId);
            params.put(BriveLinRestClient.PARAM_ACCESS_TOKEN, accessToken);
            params.put(BriveLinRestClient.PARAM_VANITY_NAME, vanityName);
            params.put(BriveLinRestClient.PARAM_FULL_NAME, fullName);
            params.put(BriveLinRestClient.PARAM_APP_ID, appId);
            params.put(BriveLinRestClient.PARAM_ACTIVE, "true");
            params.put(BriveLinRestClient.PARAM_ITEMTYPE, "image");

            client.post(getAbsoluteUrl(String.format(PATH_SERVICES,
                    skeletonwithuser.user.userId)), params,
                    statusResponseHandler);
        }

    }

    /**
     * Same as the overload above, but without fullName or applicationId in the form.
     */
    public static void addService(String serviceName, String serviceUserId,
            String accessToken, String vanityName, BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        Skeleton skeletonwithuser = BriveLinCentral.getData();
        if (skeletonwithuser == null) {
            statusResponseHandler.onFailure(new NullPointerException("Null user data"));
        } else {
            RequestParams params = new RequestParams();
            params.put(BriveLinRestClient.PARAM_SERVICE_NAME, serviceName);

            params.put(BriveLinRestClient.PARAM_SERVICE_USERID, serviceUserId);
            params.put(BriveLinRestClient.PARAM_ACCESS_TOKEN, accessToken);
            params.put(BriveLinRestClient.PARAM_VANITY_NAME, vanityName);
            params.put(BriveLinRestClient.PARAM_ACTIVE, "true");
            params.put(BriveLinRestClient.PARAM_ITEMTYPE, "image");

            client.post(getAbsoluteUrl(String.format(PATH_SERVICES,
                    skeletonwithuser.user.userId)), params,
                    statusResponseHandler);
        }
    }

    @Deprecated
    public static void shareItems(String method,
            LinkedList<Long> itemid, String recipients, BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        RequestParams params = new RequestParams();
        // Each item id is put under the same itemId key, one call per id, in list order.
        for (int i = 0; i < itemid.size(); i++) {
            params.put(BriveLinRestClient.PARAM_ITEM_ID, String.valueOf(itemid.get(i)));
        }
        params.put(BriveLinRestClient.PARAM_RECIPIENTS, recipients);
        client.post(getAbsoluteUrl(String.format(PATH_SHARE, method)),
                params, statusResponseHandler);
    }

    /**
     * Uses the app token because phone verification runs before sign-up completes. The number goes
     * in the path and only the mode is sent in the form.
     */
    public static void verifyPhoneNumberBySMS(String phoneNumber,
            BackendResponseHandler responseHandler) {
        setAppSecret();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_VERIFICATION_MODE, VERIFICATION_MODE_SMS);
        client.post(getAbsoluteUrl(String.format(PATH_PHONE_VERIFY, phoneNumber)), params,
                responseHandler);
    }

    /**
     * The coupon parameter is built before the null check, but it is only sent when user data
     * exists. Otherwise the handler fails with a NullPointerException.
     */
    public static void redeemCoupon(String couponCode, BackendResponseHandler responseHandler) {
        setAccessToken();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_COUPON_CODE, couponCode);
        Skeleton skeleton = BriveLinCentral.getData();
        if (skeleton == null) {
            responseHandler.onFailure(new NullPointerException("Null user data"));
        } else {
            long userId = skeleton.user.userId;
            client.post(getAbsoluteUrl(String.format(PATH_REDEEM_COUPON, userId)), params,
                    responseHandler);
        }
    }

    public static void deleteCoupon(String couponCode, BackendResponseHandler responseHandler) {
        setAccessToken();
        Skeleton skeleton = BriveLinCentral.getData();
        if (skeleton == null) {
            responseHandler.onFailure(new NullPointerException("Null user data"));
        } else {
            long userId = skeleton.user.userId;
            // The coupon code is appended as a raw query parameter without URL encoding. For
            // example, user 42 and code "ABC" give base + "users/42/coupon?couponDisplayId=ABC".
            client.delete(new StringBuilder(
                                  getAbsoluteUrl(
                                          String.format(PATH_REDEEM_COUPON, userId))).append("?")
                                  .append(PARAM_COUPON_CODE).append("=").append(couponCode)
                                  .toString(),
                          responseHandler);

        }
    }

    /**
     * Runs a three-step chain. It creates a hidden label, attaches the items to it, and then sets
     * the label's permission. The caller's handler is told only at the end, or on the first
     * failure.
     */
    public static void shareItemsAsLabel(final IdResultList itemIDs,
            final BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        // The name is "SharedLabel-" followed by the current epoch milliseconds, so each call
        // creates a new label.
        final String labelName = "SharedLabel-" + System.currentTimeMillis();
        addLabel(labelName, true, new BackendResponseHandler() {
            @Override
            public void onSuccess(JsonElement response) {
                // The create-label response is parsed into a Label so its labelId can drive the
                // next two requests.
                Label label = new Gson().fromJson(response, Label.class);
                // The wrapper runs updatePermission once the items are labelled and forwards
                // failures to the caller's handler.
                UpdatePermissionResponseHandler handlerWrapper =
                        new UpdatePermissionResponseHandler(label.labelId, statusResponseHandler);
                addLabelToItems(Arrays.asList(label.labelId), itemIDs, handlerWrapper);
            }

            @Override
            public void onFailure(Throwable e) {
                // A failure to create the label stops the chain here; the items are never
                // labelled.
                Log.e(getClass().getSimpleName(), "The call failed",
                        e);
                statusResponseHandler.onFailure(e);
            }
        });
    }

    public static void shareLabel(Label label,
            final BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        // Only the permission step runs here, because the label already exists.
        updatePermission(label.labelId, "rwr_r_",
                        statusResponseHandler);
    }

    /**
     * Sets no header itself. Both callers, shareLabel and UpdatePermissionResponseHandler, run
     * after setAccessToken has been called on the shared client.
     */
    private static void updatePermission(long labelId,
            String permission,
            final BackendResponseHandler statusResponseHandler) {
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_PERMISSION, permission);
        client.post(getAbsoluteUrl(String.format(PATH_USERS_LABEL,
                BriveLinCentral.getData().user.userId, labelId)), params,
                statusResponseHandler);
    }

    /**
     * The user id comes from the argument, not from BriveLinCentral, as in the other retrieve
     * methods below.
     */
    public static void retrieveLabelsList(long userId, BackendResponseHandler handler) {
        setAccessToken();
        client.get(BriveLinRestClient.getAbsoluteUrl(String.format(
                BriveLinRestClient.PATH_LABELS, userId)), handler);
    }

    public static void retrieveLabel(long userId, long labelId,
            BackendResponseHandler handler) {
        setAccessToken();
        client.get(BriveLinRestClient.getAbsoluteUrl(String.format(
                BriveLinRestClient.PATH_USERS_LABEL, userId, labelId)), handler);
    }

    public static void retrieveSourcesList(long userId,
            BackendResponseHandler handler) {
        setAccessToken();
        client.get(BriveLinRestClient.getAbsoluteUrl(String.format(
                BriveLinRestClient.PATH_SOURCES, userId)), handler);
    }

    public static void retrieveSource(long userId, long sourceId,
            BackendResponseHandler handler) {
        setAccessToken();
        client.get(BriveLinRestClient.getAbsoluteUrl(String.format(
                BriveLinRestClient.PATH_USERS_SOURCE, userId, sourceId)),
                handler);
    }

    /**
     * Labels created through this overload are visible (hidden is false).
     */
    public static void addLabel(String labelName,
            BackendResponseHandler statusResponseHandler) {
        addLabel(labelName, false, statusResponseHandler);
    }

    public static void addLabel(String labelName, boolean hidden,
            BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_LABEL, labelName);
        // Concatenating a boolean with "" gives "true" or "false".
        params.put(BriveLinRestClient.PARAM_HIDDEN, hidden + "");
        log("add label \"" + labelName + "\"", BriveLinRestClient.PATH_LABELS);
        client.post(getAbsoluteUrl(String.format(BriveLinRestClient.PATH_LABELS,
                BriveLinCentral.getData().user.userId)), params,
                statusResponseHandler);
    }

    /**
     * Blocking call on the given SyncHttpClient that returns the created Label. It sets no header,
     * so the passed client must already carry any authorization it needs. If the post returns
     * null, Gson's fromJson returns null as well.
     */
    public static Label addLabelSync(String labelName, SyncHttpClient httpClient, long userId) {
        RequestParams params = new RequestParams();
        params.put(BriveLinRestClient.PARAM_LABEL, labelName);
        params.put(BriveLinRestClient.PARAM_HIDDEN, false + "");
        log("add label \"" + labelName + "\" synchronously", BriveLinRestClient.PATH_LABELS);
        JsonElement postOperation = httpClient.post(getAbsoluteUrl(String.format(
                BriveLinRestClient.PATH_LABELS, userId)), params);
        Label label = new Gson().fromJson(postOperation, Label.class);
        return label;
    }

    public static void updateUser() {
        // Uses a new CollectUserDataResponseHandler for the GET of the current user.
        updateUser(new CollectUserDataResponseHandler());
    }

    public static void updateUser(CollectUserDataResponseHandler handler) {
        setAccessToken();
        client.get(getAbsoluteUrl(String.format(
                BriveLinRestClient.PATH_USER, BriveLinCentral.getData().user.userId)), handler);
    }

    /**
     * Each label id becomes its own "label" pair, so several labels can be attached in one
     * request. The item ids are packed into the path by Utils.getSelectionString.
     */
    public static void addLabelToItems(List<Long> idsLabel,
            IdResultList itemIds,
            BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        List<BasicNameValuePair> keyValueParams = new LinkedList<BasicNameValuePair>();
        for (Long labelId : idsLabel) {
            keyValueParams.add(new BasicNameValuePair(BriveLinRestClient.PARAM_LABEL,
                    String.valueOf(labelId)));
        }
        try {
            HttpEntity entity = new UrlEncodedFormEntity(keyValueParams, RequestParams.ENCODING);
            // No Context is passed to this post, unlike unsubscribeNotifications.
            client.post(
                    null,
                    getAbsoluteUrl(String.format(BriveLinRestClient.PATH_IMAGES_LABELS,
                            BriveLinCentral.getData().user.userId,
                            Utils.getSelectionString(itemIds))), entity, null,
                            statusResponseHandler);
        } catch (UnsupportedEncodingException e) {
            // As in unsubscribeNotifications, an encoding failure is only logged and the handler
            // is never called.
            Log.e(TAG, "Not able to perform request", e);
        }
    }

    public static void getItemMetatags(long itemid,
            BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        client.get(getAbsoluteUrl(String.format(BriveLinRestClient.PATH_IMAGES_METATAGS,
                BriveLinCentral.getData().user.userId, String.valueOf(itemid))),
                statusResponseHandler);
    }

    public static void postItemMeta(AbstractHttpEntity entity,
            AsyncHttpResponseHandler statusResponseHandler) {
        // When there is no token, the method returns without sending anything and
        // statusResponseHandler is never called.
        if (!BriveLinCentral.isEmptyToken()) {
            setAccessToken();
            // The caller builds the entity; it is sent as application/json instead of a form.
            client.post(null, getAbsoluteUrl(String.format(
                    BriveLinRestClient.PATH_IMAGES,
                    BriveLinCentral.getData().user.userId)),
                    entity, "application/json", statusResponseHandler);

        }
    }

    public static void deleteService(long serviceId,
            BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        // The service id is appended after a slash, e.g. user 42 and service 7 give base +
        // "users/42/services/7".
        client.delete(
                new StringBuilder(getAbsoluteUrl(String.format(
                        BriveLinRestClient.PATH_SERVICES,
                        BriveLinCentral.getData().user.userId))).append("/")
                        .append(serviceId).toString(),
                        statusResponseHandler);
    }

    public static void deleteItems(ItemResultList selectedItems,
            BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        // Only the itemId of each selected Item is used; the ids are joined into one path segment,
        // so many items are deleted in one DELETE.
        List<Long> selectedItemIds = new ArrayList<Long>();
        for (Item item : selectedItems) {
            selectedItemIds.add(item.itemId);
        }
        client.delete(
                new StringBuilder(getAbsoluteUrl(String.format(
                        BriveLinRestClient.PATH_IMAGES, BriveLinCentral
                        .getData().user.userId))).append("/")
                        .append(Utils.getSelectionString(selectedItemIds))
                        .toString(), statusResponseHandler);
    }

    public static void deleteLabelFromItems(ItemResultList selectedItems,
            String labelId, BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        List<Long> selectedItemIds = new ArrayList<Long>();
        for (Item item : selectedItems) {
            selectedItemIds.add(item.itemId);
        }
        // The label's item path is built first and then passed to getAbsoluteUrl. The resulting
        // URL has the same shape as in deleteItems: base +
        // "users/{userId}/labels/{labelId}/items/{selection}".
        client.delete(getAbsoluteUrl(new StringBuilder(String.format(
                BriveLinRestClient.PATH_LABELS_ITEMS,
                BriveLinCentral.getData().user.userId, labelId)).append("/")
                .append(Utils.getSelectionString(selectedItemIds))
                .toString()), statusResponseHandler);
    }

    public static void deleteLabels(List<Long> selectedLabelIDs,
            BackendResponseHandler statusResponseHandler) {
        setAccessToken();
        // All selected label ids go into one path segment after "labels/".
        client.delete(
                new StringBuilder(getAbsoluteUrl(String.format(
                        BriveLinRestClient.PATH_LABELS, BriveLinCentral
                        .getData().user.userId))).append("/")
                        .append(Utils.getSelectionString(selectedLabelIDs))
                        .toString(), statusResponseHandler);
    }

    public static void emailAboutDesktopUploader(AsyncHttpResponseHandler handler) {
        setAccessToken();
        // Posts an empty form; the path alone, with "desktop" as the device, tells the backend
        // what to send.
        client.post(getAbsoluteUrl(String.format(PATH_DEVICE_EMAIL,
                        BriveLinCentral.getData().user.userId, "desktop")),
                        new RequestParams(), handler);
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        // No separator is inserted, so the path is joined to the configured API URL exactly as
        // written.
        return BriveLinConfig.BACKEND.getApiUrl() + relativeUrl;
    }

    private static void setAppSecret() {
        /* Hardcoded token which can be used to perform some operations without
         * signing in. */
        String APP_SECRET_KEY = "Bearer " + "YOUR_APP_ACCESS_TOKEN";
        // Requests made after this call carry the fixed app value in the Authorization header.
        // Until then, the shared client has only whatever headers earlier calls added.
        client.addHeader("Authorization", APP_SECRET_KEY);
    }

    private static void setAccessToken() {
        Skeleton data = BriveLinCentral.getData();
        // If there is no token or no user data, no header is added and the client keeps whatever
        // Authorization header it already has.
        if (!BriveLinCentral.isEmptyToken() && data != null) {
            String accessToken = data.accessToken;
            client.addHeader("Authorization", "Bearer " + accessToken);
        }
    }

    /**
     * Reads versionName from the package manager for this app's own package.
     */
    private static String getAppVersion() {
        String version = "0";
        try {
            BriveLinApplication application = BriveLinApplication.getInstance();
            version = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On a failed lookup, the method logs and returns the initial value, "0".
            Log.e(TAG, "Can't find out the application version");
        }

        return version;
    }

    /**
     * A simple method which logs a message for an operation
     */
    private static void log(String description, String endPoint) {
        // Logged at debug level.
        Log.d(TAG, "Backend operation on " + endPoint + ": " + description);
    }

    /**
     * Used only by trackSession, where the result is only logged.
     */
    private static class LogOnlyResponseHandler extends BackendResponseHandler {
        @Override
        public void onSuccess(JsonElement response) {
            // Successful responses are logged only when verbose logging is enabled in the backend
            // config.
            if (BriveLinConfig.BACKEND.isVerboseLogging()) {
                Log.v(TAG, "Got a successful response from the backend: " + response);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Log.e(TAG, "The remote operation failed: " + content, error);
        }
    }

    /**
     * Builds a web link, not an API URL: the web base URL + "album/" + labelID + "_" + userID. For
     * example, label 7 and user 42 end in "album/7_42".
     */
    public static String getLabelLink(long labelID, long userID) {
        StringBuilder b = new StringBuilder();
        b.append(BriveLinConfig.BACKEND.getWebUrl());
        b.append("album/").append(labelID).append('_').append(userID);
        return b.toString();
    }

    /**
     * Final step of shareItemsAsLabel. It waits for the add-labels response, then sends the
     * permission update, so the caller's handler sees only the permission update's result.
     */
    private static final class UpdatePermissionResponseHandler extends BackendResponseHandler {
        private final BackendResponseHandler wrappedHandler;
        private final long labelId;

        public UpdatePermissionResponseHandler(long labelId, BackendResponseHandler wrappedHandler) {
            this.labelId = labelId;
            this.wrappedHandler = wrappedHandler;
        }

        @Override
        public void onSuccess(JsonElement response) {
            // The add-labels response body is ignored; only the stored labelId is used.
            BriveLinRestClient.updatePermission(labelId, "rwr_r_",
                    wrappedHandler);
        }

        @Override
        public void onFailure(Throwable e) {
            Log.e(getClass().getSimpleName(), "The remote operation failed: ", e);
            // A failure to label the items skips the permission update and goes straight to the
            // caller.
            wrappedHandler.onFailure(e);
        }
    }
}

/*
 * Talks to Google Play's in-app billing service for the app's subscription plans. startSetup must
 * run first: it binds the service, checks billing support and records whether subscriptions are
 * supported, which later gates subscription queries and purchases. Inventory queries and
 * consumption call the service on the calling thread and post their result to the main thread. A
 * purchase instead opens Google Play's purchase screen and keeps its listener and item type in
 * fields until handleActivityResult receives the screen's answer. A purchase counts only once
 * verifyPurchase accepts its signature.
 */
package com.brivelin.billing.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.brivelin.billing.BillingSystemDelegate;
import com.brivelin.billing.SubscribeHelper;
import com.brivelin.model.SubscriptionPlan;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link BillingSystemDelegate} for Google Play in-app billing (billing service API version 3):
 * setup, inventory query, in-app and subscription purchase flows, consumption. Every purchase
 * Google Play reports is checked against the app's public key before it is trusted.
 */
public class GooglePlayBillingProvider extends BillingSystemDelegate {

    private static final String TAG = GooglePlayBillingProvider.class.getSimpleName();

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /** Google Play's reserved test product: its static answers carry no developer signature */
    private static final String TEST_PRODUCT_ID = "android.test.purchased";

    /** Request code of the purchase screen; apart from the upgrade screen's own dialog codes */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseStateChangedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);

        void onIabPurchaseStarted();
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context appContext;
    private final String base64PublicKey;
    /**
     * Setup, inventory and consumption results are posted here, so those listeners always run on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private InAppBillingService service;
    /**
     * False until startSetup finds subscription billing supported; it then lets subscription
     * queries and purchases through.
     */
    private boolean subscriptionsSupported;

    /** The purchase waiting for the purchase screen's result */
    private OnIabPurchaseStateChangedListener purchaseListener;
    /**
     * Item type of the pending purchase, used to build the Purchase when the screen answers.
     */
    private String purchasingItemType;

    public GooglePlayBillingProvider(Context appContext, String base64PublicKey, List<SubscriptionPlan> subscriptionPlans) {
        super(subscriptionPlans);
        this.appContext = appContext;
        this.base64PublicKey = base64PublicKey;
    }

    @Override
    public String getProviderName() {
        return "googleplay";
    }

    @Override
    public boolean isSubscriptionsSupported() {
        return subscriptionsSupported;
    }

    @Override
    public void startSetup(SubscribeHelper subscribeHelper) {
        // Binds on every call and keeps the service even when billing turns out unsupported; only
        // a supported in-app check marks setup as done.
        final OnIabSetupFinishedListener listener = new GPIabListener(getSubscriptionPlans(), subscribeHelper);
        final String packageName = appContext.getPackageName();
        IabResult result;
        service = InAppBillingService.bind(appContext);
        final int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
        if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Error checking for billing v3 support");
        } else {
            // Checked only once in-app billing is supported, so a failed setup leaves this false.
            subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                    == IabResult.BILLING_RESPONSE_RESULT_OK;
            setSetupDone(true);
            result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful");
        }
        // The listener is called later on the main thread, never directly from here.
        deliver(listener, result);
    }

    private void deliver(final OnIabSetupFinishedListener listener, final IabResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    @Override
    public void queryInventoryAsync(SubscribeHelper subscribeHelper) {
        final GPIabInventoryListener listener = new GPIabInventoryListener(subscribeHelper, getSubscriptionPlans());
        IabResult result;
        final Inventory inv = new Inventory();
        try {
            // The same product ids are asked for under both item types.
            final List<String> productIds = listener.getSubscriptionsProductIds();
            // Each step runs only if the one before answered OK, so the first failing code is the
            // one reported. For example, a failed in-app purchase query with code 3 skips all
            // three later calls and yields the error message with response 3. The subscription
            // steps are skipped entirely when unsupported, and that still counts as success.
            int response = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (response == IabResult.BILLING_RESPONSE_RESULT_OK) {
                response = querySkuDetails(inv, ITEM_TYPE_INAPP, productIds);
            }
            if (response == IabResult.BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                response = queryPurchases(inv, ITEM_TYPE_SUBS);
                if (response == IabResult.BILLING_RESPONSE_RESULT_OK) {
                    response = querySkuDetails(inv, ITEM_TYPE_SUBS, productIds);
                }
            }
            result = new IabResult(response, response == IabResult.BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful."
                    : "Error refreshing inventory (querying owned items or prices).");
        } catch (JSONException e) {
            result = new IabResult(IabResult.IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        } catch (RuntimeException e) {
            result = new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        }

        final IabResult finalResult = result;
        // The queries already ran on the calling thread; only the listener call is posted, with
        // whatever the inventory holds, even after a failure.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(finalResult, inv);
            }
        });
    }

    private int queryPurchases(Inventory inv, String itemType) throws JSONException {
        final Bundle owned = service.getPurchases(API_VERSION, appContext.getPackageName(), itemType, null);
        final int response = owned.getInt("RESPONSE_CODE");
        if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // The two lists are parallel: the signature at index i belongs to the purchase data at
        // index i.
        final ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        final ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; data != null && i < data.size(); i++) {
            final Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
            // A purchase failing verification is left out, so its item reads as not owned, while
            // the query still answers OK.
            if (verifyPurchase(purchase)) {
                inv.addPurchase(purchase);
            } else {
                Log.w(TAG, "Purchase signature verification FAILED for " + purchase.getSku() + "; not counted as owned");
            }
        }
        return response;
    }

    private int querySkuDetails(Inventory inv, String itemType, List<String> productIds) throws JSONException {
        final Bundle asked = new Bundle();
        asked.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds));
        final Bundle details = service.getSkuDetails(API_VERSION, appContext.getPackageName(), itemType, asked);
        final int response = details.getInt("RESPONSE_CODE");
        // Returned details are added whatever the response code; the caller decides by the code
        // this returns.
        final ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        for (int i = 0; list != null && i < list.size(); i++) {
            inv.addSkuDetails(new SkuDetails(list.get(i)));
        }
        return response;
    }

    @Override
    public boolean launchPurchaseFlow(Activity callingActivity, String sku, String subscriptionPlanId,
            SubscribeHelper subscribeHelper, String payload) {
        return launchFlow(callingActivity, sku, ITEM_TYPE_INAPP, subscriptionPlanId, subscribeHelper, payload);
    }

    @Override
    public boolean launchSubscriptionPurchaseFlow(Activity callingActivity, String sku, String subscriptionPlanId,
            SubscribeHelper subscribeHelper, String payload) {
        return launchFlow(callingActivity, sku, ITEM_TYPE_SUBS, subscriptionPlanId, subscribeHelper, payload);
    }

    private boolean launchFlow(Activity callingActivity, String sku, String itemType, String subscriptionPlanId,
            SubscribeHelper subscribeHelper, String payload) {
        // Failures before the purchase screen opens are reported to this listener at once, on the
        // calling thread, and return false.
        final GPIabListener listener = new GPIabListener(getSubscriptionPlans(), subscriptionPlanId, subscribeHelper);
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return false;
        }
        Log.d(TAG, "Constructing buy intent for " + sku + ", item type: " + itemType);
        final Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, appContext.getPackageName(), sku, itemType, payload);
        final int response = buyIntentBundle.getInt("RESPONSE_CODE");
        if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
            Log.e(TAG, "Unable to buy item, Error response: " + response);
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return false;
        }
        final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Stored before the screen starts so handleActivityResult can find them. Only one purchase
        // is pending at a time: a new launch replaces one still unanswered.
        purchaseListener = listener;
        purchasingItemType = itemType;
        try {
            // The answer comes back to callingActivity's onActivityResult with
            // PURCHASE_REQUEST_CODE, and it must be passed on to handleActivityResult.
            callingActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "SendIntentException while launching purchase flow for sku " + sku, e);
            // Cleared so a stray result for this request code is not delivered to a flow that
            // never started.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IabResult.IABHELPER_REMOTE_EXCEPTION,
                    "Failed to send intent."), null);
            return false;
        }
        // A true return means the outcome arrives later through handleActivityResult.
        listener.onIabPurchaseStarted();
        return true;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False tells the caller the result is not this provider's. That covers other request
        // codes, and results arriving with no pending purchase, such as after dispose or a second
        // delivery.
        if (requestCode != PURCHASE_REQUEST_CODE || purchaseListener == null) {
            return false;
        }
        final OnIabPurchaseStateChangedListener listener = purchaseListener;
        // Cleared before any listener call, so each pending purchase gets exactly one outcome.
        purchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing code is read as OK, so only an explicit error code or the activity result
        // marks the purchase as failed.
        final int response = data.getIntExtra("RESPONSE_CODE", IabResult.BILLING_RESPONSE_RESULT_OK);
        final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // RESULT_OK with code 0 is parsed and verified. RESULT_OK with another code passes that
        // code on, so 1 stays 1. RESULT_CANCELED becomes IABHELPER_USER_CANCELLED whatever the
        // code, and any other result code is an unknown response.
        if (resultCode == Activity.RESULT_OK && response == IabResult.BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null) {
                listener.onIabPurchaseFinished(new IabResult(IabResult.IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                        "IAB returned null purchaseData"), null);
                return true;
            }
            final Purchase purchase;
            try {
                purchase = new Purchase(purchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IabResult.IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            if (!verifyPurchase(purchase)) {
                Log.e(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                listener.onIabPurchaseFinished(new IabResult(IabResult.IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IabResult.IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Consumes an in-app purchase, so the product can be bought again.
     */
    public void consumeAsync(final Purchase purchase, SubscribeHelper subscribeHelper) {
        final OnConsumeFinishedListener listener = new GPIabListener(getSubscriptionPlans(), subscribeHelper);
        IabResult result;
        // Only in-app items with a purchase token reach the service; subscriptions and token-less
        // purchases fail without a call.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            result = new IabResult(IabResult.IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        } else if (TextUtils.isEmpty(purchase.getToken())) {
            result = new IabResult(IabResult.IABHELPER_INVALID_CONSUMPTION, "PurchaseInfo is missing token for sku: "
                    + purchase.getSku());
        } else {
            // The service is called on the calling thread; only the listener call is posted to the
            // main thread.
            final int response = service.consumePurchase(API_VERSION, appContext.getPackageName(), purchase.getToken());
            result = new IabResult(response, response == IabResult.BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        }
        final IabResult finalResult = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, finalResult);
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        // Dropping the listener makes a late purchase result return false from
        // handleActivityResult; with the service cleared, setup must run again before further
        // calls.
        purchaseListener = null;
        service = null;
    }

    /**
     * Checks the purchase data against its signature with the app's public key (SHA1withRSA).
     * Only Google Play's reserved test product comes unsigned; the backend checks that one.
     */
    private boolean verifyPurchase(Purchase purchase) {
        final String signature = purchase.getSignature();
        // An unsigned purchase passes only for the reserved test product; any other sku is
        // rejected.
        if (TextUtils.isEmpty(signature)) {
            return TEST_PRODUCT_ID.equals(purchase.getSku());
        }
        // Without a key nothing signed can be checked, so every signed purchase is rejected.
        if (TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            final Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The bytes must be the JSON exactly as received; reparsing or reformatting it would
            // change them and fail the check.
            sig.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed", e);
            return false;
        }
    }
}

/*
 * Stand-in for Google Play's in-app billing service (the Play Store app's billing service, API
 * version 3), which cannot be had here. A plain stand-in: it keeps in memory the products the
 * store lists and the purchases this device owns, and answers unpaid. It lists no product and
 * owns nothing until a test's own call gives it products (addProduct) or lets the next purchase
 * succeed (approveNextPurchase); otherwise every purchase screen ends cancelled. It cannot sign
 * with Google's key, so the purchases it reports carry no signature.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Google Play's reserved product that every app may buy for testing */
	public static final String TEST_PURCHASED = "android.test.purchased";

	private static InAppBillingService instance;

	private final Context context;
	/** productId -> JSON details (with "type") */
	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	/** productId -> JSON purchase data (with "type" kept aside) */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> ownedTypes = new LinkedHashMap<String, String>();
	private boolean approveNext;
	private int orders;

	private InAppBillingService(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The service as an app reaches it once bound */
	public static synchronized InAppBillingService bind(Context context) {
		// one store per device: a new application (a new run) starts with an empty one
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new InAppBillingService(context);
		}
		return instance;
	}

	// ---- calls a test makes

	/** Lists a product in the store with its formatted price */
	public static synchronized void addProduct(Context context, String productId, String type, String price) {
		// Details hold only productId, type, price and title. Google Play's SKU details also carry
		// fields such as price_amount_micros, price_currency_code and description, so app code
		// reading those gets only JSONObject defaults here.
		final JSONObject o = new JSONObject();
		try {
			o.put("productId", productId).put("type", type).put("price", price).put("title", productId);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		bind(context).products.put(productId, o);
	}

	/** Lets the next purchase screen end paid */
	public static synchronized void approveNextPurchase(Context context) {
		bind(context).approveNext = true;
	}

	// ---- the service's calls

	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		final Bundle answer = new Bundle();
		final ArrayList<String> details = new ArrayList<String>();
		final ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (asked != null) {
			for (String productId : asked) {
				final JSONObject product = products.get(productId);
				if (product != null && type.equals(product.optString("type"))) {
					details.add(product.toString());
				}
			}
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		final Bundle answer = new Bundle();
		if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
			answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		} else if (!TEST_PURCHASED.equals(sku) && !products.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		} else if (owned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		} else {
			final Intent screen = new Intent(context, PurchaseActivity.class);
			screen.putExtra("packageName", packageName);
			screen.putExtra("productId", sku);
			screen.putExtra("type", type);
			screen.putExtra("developerPayload", developerPayload);
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++orders, screen,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	/**
	 * The continuationToken argument is ignored, and every owned purchase of the type comes back
	 * in one page with no INAPP_CONTINUATION_TOKEN, where Google Play may split a long list across
	 * pages.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		final ArrayList<String> items = new ArrayList<String>();
		final ArrayList<String> data = new ArrayList<String>();
		final ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, JSONObject> e : owned.entrySet()) {
			if (type.equals(ownedTypes.get(e.getKey()))) {
				items.add(e.getKey());
				data.add(e.getValue().toString());
				signatures.add("");
			}
		}
		final Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> e : owned.entrySet()) {
			if (e.getValue().optString("purchaseToken").equals(purchaseToken)) {
				if (!"inapp".equals(ownedTypes.get(e.getKey()))) {
					return RESULT_DEVELOPER_ERROR;
				}
				ownedTypes.remove(e.getKey());
				owned.remove(e.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	/**
	 * What the purchase screen hands back to the app: cancelled, unless a test approved this
	 * purchase; then the product is owned and the result holds its purchase data.
	 */
	synchronized Intent finishPurchase(Intent screen) {
		final Intent result = new Intent();
		// The reserved android.test.purchased product also ends cancelled here unless a test
		// approved the purchase, whereas Google Play answers that product with a successful
		// purchase every time.
		if (!approveNext) {
			result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return result;
		}
		approveNext = false;
		final String sku = screen.getStringExtra("productId");
		final JSONObject purchase = new JSONObject();
		try {
			purchase.put("orderId", "GPA.stand-in." + (++orders))
					.put("packageName", screen.getStringExtra("packageName"))
					.put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0)
					.put("developerPayload", screen.getStringExtra("developerPayload"))
					.put("purchaseToken", UUID.randomUUID().toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		owned.put(sku, purchase);
		ownedTypes.put(sku, screen.getStringExtra("type"));
		result.putExtra("RESPONSE_CODE", RESULT_OK);
		result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		result.putExtra("INAPP_DATA_SIGNATURE", "");
		return result;
	}
}

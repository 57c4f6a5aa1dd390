/*
 * Parses Google Play's purchase JSON into fields while keeping the original text and signature,
 * which verification needs unchanged.
 */
package com.brivelin.billing.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play's billing service reports it: the signed purchase data (JSON) and its
 * signature.
 */
public class Purchase {

    private final String itemType;
    private final String originalJson;
    private final String signature;

    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;

    /**
     * The item type is not part of the JSON; the provider passes the type it queried or purchased.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        // Kept verbatim, because the signature covers these exact characters.
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;

        // Text that isn't a JSON object throws JSONException. Missing fields read as "" for
        // strings and 0 for numbers, so a purchase without purchaseToken has an empty token and
        // cannot be consumed.
        final JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        // The productId field is what the rest of the code calls the sku, the key used by
        // Inventory.
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    /** The signed data, as it came from Google Play */
    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}

/*
 * Reads a product's id and display price from Google Play's product JSON; missing fields become
 * empty strings.
 */
package com.brivelin.billing.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a product as Google Play lists it; the price is formatted in the user's currency.
 */
public class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        final JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        // A display string, not a number.
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price;
    }
}

/*
 * Holds product details and owned purchases, each keyed by sku, as the billing provider fills them
 * in during an inventory query.
 */
package com.brivelin.billing.googleplay;

import java.util.HashMap;
import java.util.Map;

/**
 * What Google Play answered to an inventory query: the details of the asked products and the
 * purchases the user owns.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        // A later entry with the same sku replaces the earlier one.
        purchaseMap.put(purchase.getSku(), purchase);
    }
}

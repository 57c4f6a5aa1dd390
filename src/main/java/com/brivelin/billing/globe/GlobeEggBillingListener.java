/*
 * Sandbox listener for the "egg" provider that reports every plan's billing-mode prices with a
 * peso prefix, keyed by plan ID and then by billing mode type.
 */
package com.brivelin.billing.globe;

import com.brivelin.billing.SubscribeHelper;
import com.brivelin.billing.sandbox.SandboxBillingListener;
import com.brivelin.model.BillingMode;
import com.brivelin.model.SubscriptionPlan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Globe Egg-specific implementation of the {@link SandboxBillingListener}
 */
public class GlobeEggBillingListener extends SandboxBillingListener {

    /**
     * A symbol of a philpino peso currency
     */
    private static final String PHILIPINO_PESO_SYMBOL = "P ";

    @Override
    public String getProviderName() {
        // This is the same name GlobeEggBillingProvider returns, so both sides of the purchase
        // flow report "egg".
        return "egg";
    }

    public GlobeEggBillingListener(List< SubscriptionPlan > subscriptionPlans, SubscribeHelper subscribeHelper) {
        super(subscriptionPlans, subscribeHelper);
    }

    @Override
    public Map< String, Map< BillingMode.BillingModeType, String > > getPrices() {
        final Map< String, Map< BillingMode.BillingModeType, String > > subcriptionPrices
                = new HashMap< String, Map<BillingMode.BillingModeType,String> >();

        for (final SubscriptionPlan subPlan : getSubscriptionPlans()) {
            final Map< BillingMode.BillingModeType, String > billModes
                    = new HashMap< BillingMode.BillingModeType, String >();
            // Each plan gets a fresh inner map, added before it is filled; a mode priced 99
            // becomes "P 99" under that plan's ID, and a repeated plan ID replaces the earlier
            // entry.
            subcriptionPrices.put(subPlan.getId(), billModes);

            for (final BillingMode mode : subPlan.getBillingModes()) {
                billModes.put(mode.getMode(), PHILIPINO_PESO_SYMBOL + mode.getPrice());
            }
        }

        return subcriptionPrices;
    }
}

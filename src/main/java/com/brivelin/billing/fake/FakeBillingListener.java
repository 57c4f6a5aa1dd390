/*
 * Supplies display prices for the fake provider: the constructor picks a currency prefix once, and
 * getPrices turns each subscription plan held by the sandbox base class into a map from billing
 * mode type to that prefix followed by the mode's price.
 */
package com.brivelin.billing.fake;

import com.brivelin.billing.SubscribeHelper;
import com.brivelin.billing.sandbox.SandboxBillingListener;
import com.brivelin.model.BillingMode;
import com.brivelin.model.SubscriptionPlan;
import com.brivelin.utils.Partnerships;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Billing listener for fake billing provider.
 */
public class FakeBillingListener extends SandboxBillingListener {

    /**
     * Currency symbol which is prepended to plan prices
     */
    private final String fakeCurrencySymbol;

    public FakeBillingListener(final List< SubscriptionPlan > subscriptionPlans,
                                   final SubscribeHelper subscribeHelper) {
        super(subscriptionPlans, subscribeHelper);

        // Partner builds show rupees, and the prefix keeps its trailing space, so a price of 99
        // shows as "Rs 99".
        if (Partnerships.belongsToPartner(Partnerships.Partner.AIRTEL)) {
            fakeCurrencySymbol = "Rs ";
        }
        else {
            // Other builds use the US dollar's symbol as rendered for the default locale, with no
            // trailing space, unlike the partner branch.
            fakeCurrencySymbol = Currency.getInstance(Locale.US).getSymbol();
        }
    }

    @Override
    public Map< String, Map< BillingMode.BillingModeType, String > > getPrices() {
        final Map< String, Map< BillingMode.BillingModeType, String > > subcriptionPrices
            = new HashMap< String, Map<BillingMode.BillingModeType,String> >();

        for (final SubscriptionPlan subPlan : getSubscriptionPlans()) {
            final Map< BillingMode.BillingModeType, String > billModes
                = new HashMap< BillingMode.BillingModeType, String >();
            // The inner map is registered before it is filled; a later plan with the same ID
            // replaces it, and a repeated mode type within one plan keeps the last price.
            subcriptionPrices.put(subPlan.getId(), billModes);

            for (final BillingMode mode : subPlan.getBillingModes()) {
                billModes.put(mode.getMode(), fakeCurrencySymbol + mode.getPrice());
            }
        }

        return subcriptionPrices;
    }
}

/*
 * Holds one subscription plan as read from JSON by Gson. parseList builds lists of plans and sorts
 * them by rank, and serializeList writes them back out. Each plan's billing modes carry per-mode
 * prices and provider product IDs, and the provider lookups scan those modes and their providers
 * in order. Item and day limits treat negative values and the type's maximum as unlimited. Two
 * plans are equal when their IDs match.
 */
package com.brivelin.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SubscriptionPlan implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Sentinel returned by the price lookups when a provider does not offer a mode. hasProvider
	 * compares against it, so a real price of Float.MAX_VALUE would read as absent.
	 */
	private static final float NO_PRICE_PROVIDED = Float.MAX_VALUE;

	private String id, name, categoryId, promoId;
	private int sizeLimit, itemLimit, daysLimit;
	private boolean visible, developer, bestValue, promo;
	private ArrayList<BillingMode> billingModes;
	private int rank;
	
	
	public String getPromoId() {
		return promoId;
	}

	public boolean isPromo() {
		return promo;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSizeLimit() {
		return sizeLimit;
	}

	public int getItemLimit() {
		return itemLimit;
	}

	public void setItemLimit(int itemLimit) {
		this.itemLimit = itemLimit;
	}

	public int getDaysLimit() {
		return daysLimit;
	}

	
	/**
	 * True as soon as any billing mode lists the provider. billingModes must be non-null here,
	 * unlike in isPremiumPlan.
	 */
	public boolean hasProvider(String provider) {
		for (BillingMode mode : billingModes) 
			if (getProviderPrice(provider, mode) != NO_PRICE_PROVIDED)
				return true;
		return false;
	}

	
	/**
	 * A null or empty list of billing modes both mark a free plan.
	 */
	public boolean isPremiumPlan() {
		return (billingModes != null && billingModes.size() > 0);
	}

	
	/**
	 * Uses the first mode whose type equals modeName, even if that mode has no product for the
	 * provider. Returns "" when no mode has that type.
	 */
	public String getProviderProductId(String providerName, BillingMode.BillingModeType modeName) {
		for (BillingMode mode : billingModes) {
			if (mode.getMode().equals(modeName)) 
				return mode.getProductId(providerName);
		}
		return "";
	}
	
	
	public ArrayList<BillingMode> getBillingModes() {
		return billingModes;
	}
	
	
	public boolean isVisible() {
		return visible;
	}

	public boolean isDeveloper() {
		return developer;
	}
	
	
	/**
	 * Plans built here keep rank 0, bestValue and promo false, and null promoId and categoryId.
	 * Parsed plans get these from their JSON.
	 */
	public SubscriptionPlan(String id, String name, int sizeLimit, int itemLimit, int daysLimit, ArrayList<BillingMode> billingModes, boolean visible, boolean developer) {
		this.id = id;
		this.name = name;
		this.sizeLimit = sizeLimit;
		this.itemLimit = itemLimit;
		this.daysLimit = daysLimit;
		this.billingModes = billingModes;
		this.visible = visible;
		this.developer = developer;
	}

	
	public boolean isBestValue() {
		return bestValue;
	}

	
	public void setBestValue(boolean bestValue) {
		this.bestValue = bestValue;
	}

	
	public static ArrayList<SubscriptionPlan> parseList(JsonElement o) {
		Type listType = new TypeToken<ArrayList<SubscriptionPlan>>() {}.getType();
		Gson gson = new Gson();
		ArrayList<SubscriptionPlan> l = gson.fromJson(o, listType);
		return sortWithRank(l);
	}
	

	public static ArrayList<SubscriptionPlan> parseList(String serializedPlans) {
		Type listType = new TypeToken<ArrayList<SubscriptionPlan>>() {}.getType();
		Gson gson = new Gson();
		ArrayList<SubscriptionPlan> l = gson.fromJson(serializedPlans, listType);
		return sortWithRank(l);
	}
	
	
	/**
	 * Sorts the given list in place, ascending by rank, and returns that same list.
	 * Collections.sort is stable, so ranks 2,1,2 become 1,2,2 with the two rank-2 plans in their
	 * original order.
	 */
	private static final ArrayList<SubscriptionPlan> sortWithRank(ArrayList<SubscriptionPlan> list) {
		Collections.sort(list, new Comparator<SubscriptionPlan>() {
			@Override
			public int compare(SubscriptionPlan lhs, SubscriptionPlan rhs) {
				return lhs.rank - rhs.rank;
			}
		});
		return list;
	}
	
	
	/**
	 * Uses the same list type as parseList, so the result can be parsed back.
	 */
	public static String serializeList(ArrayList<SubscriptionPlan> o) {
		Type listType = new TypeToken<ArrayList<SubscriptionPlan>>() {}.getType();
		Gson gson = new Gson();
		String s = gson.toJson(o, listType);
		return s;
	}
	
	
	public boolean isUnlimited() {
		return testUnlimited(getItemLimit());
	}

	/**
	 * A long limit is unlimited when it is negative or Long.MAX_VALUE. isUnlimited widens an int,
	 * so -1 counts as unlimited there but Integer.MAX_VALUE does not.
	 */
	public static final boolean testUnlimited(long itemLimit) {
		return itemLimit < 0 || itemLimit == Long.MAX_VALUE;
	}


	/**
	 * For example, -1 and 2147483647 both count as unlimited days.
	 */
	public boolean isDaysUnlimited() {
		return (daysLimit < 0 || daysLimit == Integer.MAX_VALUE);
	}


	@Override
	public String toString() {
		return name + " plan (ID = " + id + ", visible = " + visible + ", provided by " + billingModes + ")";
	}

	
	@Override
	public boolean equals(Object o) {
		// Equality depends on the ID alone. Non-plan arguments fall back to Object's identity
		// check.
		return o instanceof SubscriptionPlan ? getId().equals(((SubscriptionPlan) o).getId()) : super.equals(o);
	}

	
	/**
	 * The price belongs to the mode, not to the provider. Any provider whose name matches gets the
	 * mode's single price.
	 */
	private float getProviderPrice(String providerId, BillingMode mode) {
		ArrayList<BillingProvider> providers = mode.getProviders();
		for (BillingProvider provider : providers)
			if (provider.getProviderName().equals(providerId))
				return mode.getPrice();
		return NO_PRICE_PROVIDED;	// no such billing mode supported by the provider
	}
	
	
	/**
	 * Finds the first mode of the given type and prices it for the provider. Returns the sentinel
	 * if no mode has that type.
	 */
	@SuppressWarnings("unused")
	private float getModePrice(String provider, BillingMode.BillingModeType modeId) {
		for (BillingMode mode : billingModes) 
			if (mode.getMode().equals(modeId)) 
				return getProviderPrice(provider, mode);
		return NO_PRICE_PROVIDED;
	}
	
}

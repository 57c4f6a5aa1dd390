package com.brivelin.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class stores a {@link SubscriptionPlan} along it's billing providers
 * by modes.
 */
public class PlanStorage {
	private SubscriptionPlan plan;

	private HashMap<String, BillingProvider> billingModes = new HashMap<String, BillingProvider>();

	/**
	 * Default constructor, does nothing.
	 */
	public PlanStorage() {
	}

	/**
	 * Creates a new plan attaching a billing provider on the specified mode.
	 * 
	 * @param mode
	 *           The name of the mode where the billing is charged.
	 * @param provider
	 *           The {@link BillingProvider} where the billing is charged.
	 */
	public PlanStorage(String mode, BillingProvider provider) {
		this();
		if (mode != null) {
			// A null mode is ignored, while a null provider is still stored.
			billingModes.put(mode, provider);
		}
	}

	/**
	 * Gets the {@link SubscriptionPlan plan}.
	 */
	public SubscriptionPlan getPlan() {
		return plan;
	}

	/**
	 * Sets the new {@link SubscriptionPlan plan}.
	 */
	public void setPlan(SubscriptionPlan plan) {
		this.plan = plan;
	}

	/**
	 * Returns the first billing mode defined on this plan.
	 */
	public String getMode() {
		String ret = null;
		if (billingModes.size() > 0) {
			// Get the first one
			ret = billingModes.keySet().iterator().next();
		}
		return ret;
	}

	public BillingProvider getProvider() {
		BillingProvider ret = null;
		String mode = getMode();
		if (mode != null) {
			ret = billingModes.get(mode);
		}
		return ret;
	}

	public void addBillingMode(String billingMode, BillingProvider provider) {
		if (billingMode != null) {
			billingModes.put(billingMode, provider);
		}
	}

	public Set<Map.Entry<String, BillingProvider>> getBillingModes() {
		return billingModes.entrySet();
	}

	@Override
	public boolean equals(Object object) {
		boolean ret = false;
		if (object != null) {
			if (object instanceof PlanStorage) {
				PlanStorage that = (PlanStorage) object;
				// Equality depends only on the plan ID, and both plans must be set or this throws;
				// hashCode is not overridden to match.
				ret = (that.getPlan().getId().equals(getPlan().getId()));
			} else {
				// Comparison is delegated to the other object's equals method.
				ret = object.equals(this);
			}
		}
		return ret;
	}

}

/*
 * Pairs a billing provider name with the product id that provider uses, and string constants name
 * the known providers.
 */
package com.brivelin.model;

import java.io.Serializable;

public final class BillingProvider implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final String PROVIDER_GOOGLE_PLAY = "googleplay";
	public static final String PROVIDER_STRIPE = "stripe";
	public static final String PROVIDER_SANDBOX = "sandbox";
	public static final String PROVIDER_GLOBE_EGG = "egg";
	
	private final String providerName;
	private final String providerProductId;
	
	/**
	 * Package-private, so instances are created only from within com.brivelin.model.
	 */
	BillingProvider(String providerName, String providerProductId) {
		this.providerName = providerName;
		this.providerProductId = providerProductId;
	}
	
	public String getProviderName() {
		return providerName;
	}
	
	public String getProviderProductId() {
		return providerProductId;
	}
	
	/**
	 * Prints only the name, so BillingMode.toString shows a list of provider names.
	 */
	@Override
	public String toString() {
		return providerName;
	}
}

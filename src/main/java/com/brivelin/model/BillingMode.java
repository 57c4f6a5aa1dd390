/*
 * Describes a billing option by its price, a mode string and the providers that sell it. getMode
 * turns the mode string into an enum value, and getProductId turns a provider name into that
 * provider's product id.
 */
package com.brivelin.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class BillingMode implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public final static String NO_PRODUCT_ID = "";
	
	
	private final float price;
	private final String mode;
	private final ArrayList<BillingProvider> providers;
	
	public BillingMode(float price, String mode, ArrayList<BillingProvider> providers) {
		this.price = price;
		this.mode = mode;
		this.providers = providers;
	}
	
	public float getPrice() {
		return price;
	}
	
	/**
	 * Scans the enum for an exact string match, and anything unmatched, including null, maps to
	 * UNSUPPORTED. Example: "month" gives MONTH, but "Month" gives UNSUPPORTED.
	 */
	public BillingModeType getMode() {
		for (BillingModeType type : BillingModeType.values()) {
			if (type.modeType.equals(mode)) {
				return type;
			}
		}
		return BillingModeType.UNSUPPORTED;
	}
	
	public ArrayList<BillingProvider> getProviders() {
		return providers;
	}
	
	/**
	 * Returns the product id of the first provider whose name matches exactly, or NO_PRODUCT_ID
	 * when none does.
	 */
	public String getProductId(String providerName) {
		for (BillingProvider provider : providers) {
			if (provider.getProviderName().equals(providerName)) {
				return provider.getProviderProductId();
			}
		}
		return NO_PRODUCT_ID;
	}
	
	@Override
	public String toString() {
		return getProviders() + " (" + mode + ")";
	}
	
	public enum BillingModeType {
		
		/**
		 * UNSUPPORTED reuses NO_PRODUCT_ID as its mode text, so a mode equal to that constant also
		 * resolves to UNSUPPORTED.
		 */
		WEEK("week"), MONTH("month"), YEAR("year"), UNSUPPORTED(NO_PRODUCT_ID);
		
		private final String modeType;
		
		private BillingModeType(String type) {
			this.modeType = type;
		}
		
		@Override
		public String toString() {
			return modeType;
		}
	}
}
